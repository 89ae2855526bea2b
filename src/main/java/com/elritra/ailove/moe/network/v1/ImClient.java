/*
 * Sends every client log line to Android's info log under the given tag.
 */
package com.elritra.ailove.moe.network.v1;

import android.util.Log;

public class ImClient {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
