/*
 * Sleeps without a checked exception; an interrupt ends the sleep early and sets the thread's
 * interrupt flag again, so callers can still see it.
 */
package com.elritra.ailove.utils;

public class ThreadUtils {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
