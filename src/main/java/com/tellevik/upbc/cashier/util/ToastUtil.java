/*
 * Shows a short toast, first posting it onto the main thread.
 */
package com.tellevik.upbc.cashier.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 提示：可在任意线程调用，context 或消息为空时不提示
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(Context context, final String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // Holding the application context keeps the posted Runnable from pinning an Activity.
        final Context app = context.getApplicationContext();
        // Posting to the main looper lets callers on worker threads use it, since Toast needs a
        // looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
