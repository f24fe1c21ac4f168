package com.welvilio.sdk.clock;

import android.os.SystemClock;

/**
 * Monotonic time in milliseconds, for durations.
 */
public class SdkClock {

    public static long now() {
        return SystemClock.elapsedRealtime();
    }
}
