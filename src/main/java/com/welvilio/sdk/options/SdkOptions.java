package com.welvilio.sdk.options;

/**
 * The lag tracker's settings, in milliseconds: a main-thread task longer than the threshold is a
 * lag, and while it lasts the main thread's stack is sampled every interval.
 */
public class SdkOptions {
    private static final int THRESHOLD = 1000;
    private static final int INTERVAL = 300;

    public static int getThreshold() {
        return THRESHOLD;
    }

    public static int getInterval() {
        return INTERVAL;
    }
}
