package com.welvilio.sdk.s1;

import com.welvilio.sdk.logging.Logger;

/**
 * The logger the JS bridges write to.
 */
public class LogWriter extends Logger {

    public void exception(String message, Throwable t) {
        error("%s %s", message, t);
    }
}
