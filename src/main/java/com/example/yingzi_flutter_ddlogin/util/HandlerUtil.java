/*
 * Posts runnables to the main looper through one shared Handler and returns without waiting for
 * them to run.
 */
package com.example.yingzi_flutter_ddlogin.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行
 */
public class HandlerUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void postMainThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
