/*
 * Pairs a request with its reply by seq. The constructor registers the waiter in a static map.
 * complete, called for each inbound command, removes the waiter, stores the reply and releases the
 * latch. hasResponse blocks the caller for up to three seconds for that reply and removes the
 * entry either way, so a late reply finds no waiter.
 */
package com.elritra.ailove.moe.network.client.feature;

import com.elritra.ailove.moe.network.utils.Command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 等待一条请求（按 seq）的响应
 */
public class CommandFeature {
    private static final int TIME_OUT_SECONDS = 3;
    private static final Map<String, CommandFeature> waiting = new ConcurrentHashMap<>();
    private final CountDownLatch latch = new CountDownLatch(1);
    private final String seq;
    /**
     * Written by the network thread in complete and read by the waiting thread, hence volatile.
     */
    private volatile Command response;

    public CommandFeature(String seq) {
        this.seq = seq;
        waiting.put(seq, this);
    }

    /**
     * @return 是否有请求在等待这条响应
     */
    public static boolean complete(Command response) {
        CommandFeature feature = waiting.remove(response.getStringParam("seq"));
        if (feature == null) {
            return false;
        }
        // The response is stored before countDown, so a caller released by the latch sees it.
        feature.response = response;
        feature.latch.countDown();
        return true;
    }

    public boolean hasResponse() {
        try {
            // The boolean from await is ignored; whether response is set is the only result.
            latch.await(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller then gets false unless the reply had already
            // arrived.
            Thread.currentThread().interrupt();
        }
        // Removes the entry after a timeout or interrupt, so unanswered requests do not stay in
        // the map.
        waiting.remove(seq);
        return response != null;
    }

    public Command getResponse() {
        return response;
    }
}
