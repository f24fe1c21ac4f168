/*
 * Holds one process-wide Logger; getLogger and getInstance both return that same object, and error
 * passes a message with no format arguments.
 */
package com.welvilio.sdk.logging;

/**
 * The SDK's shared logger.
 */
public class SdkLogger {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getInstance() {
        return LOGGER;
    }

    public static void error(String message) {
        LOGGER.error(message);
    }
}
