/*
 * Remembers up to 500 received message ids, dropping the least recently used; NettyClientTest
 * expects sign-out to empty it.
 */
package com.elritra.ailove.moe.handler.message;

import android.util.LruCache;

public class ResSyncHandler {
    /**
     * 已收到的消息 id
     */
    public static final LruCache<String, Boolean> msgIdFilter = new LruCache<>(500);
}
