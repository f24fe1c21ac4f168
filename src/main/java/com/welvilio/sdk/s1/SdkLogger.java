package com.welvilio.sdk.s1;

/**
 * Hands out the JS bridges' logger.
 */
public class SdkLogger {
    private static final LogWriter WRITER = new LogWriter();

    public static LogWriter getInstance() {
        return WRITER;
    }
}
