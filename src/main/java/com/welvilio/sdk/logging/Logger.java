package com.welvilio.sdk.logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Writes the SDK's messages to the Android log. A message with arguments is a format string; a
 * Throwable as last argument also prints its stack trace.
 */
public class Logger {
    private static final String TAG = "Welvilio";

    public void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    public void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    private static void log(int priority, String message, Object[] args) {
        String text = message;
        if (args != null && args.length > 0) {
            try {
                text = String.format(message, args);
            } catch (IllegalFormatException e) {
                text = message;
            }
            if (args[args.length - 1] instanceof Throwable) {
                text += '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
            }
        }
        Log.println(priority, TAG, String.valueOf(text));
    }
}
