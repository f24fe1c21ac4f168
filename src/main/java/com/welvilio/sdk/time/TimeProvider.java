package com.welvilio.sdk.time;

/**
 * Wall-clock time of events, in milliseconds.
 */
public class TimeProvider {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
