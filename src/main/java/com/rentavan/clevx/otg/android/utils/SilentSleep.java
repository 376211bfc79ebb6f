package com.rentavan.clevx.otg.android.utils;

/**
 * Sleeps without making the caller handle an interrupt.
 */
public class SilentSleep {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
