package com.example.yingzi_flutter_lfeartag.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One main-thread handler, so that a runnable posted with a delay can be removed again.
 */
public class HandlerUtil {
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());

  public static void postMainThread(Runnable runnable) {
    HANDLER.post(runnable);
  }

  public static void postDelay(Runnable runnable, long delayMillis) {
    HANDLER.postDelayed(runnable, delayMillis);
  }

  public static void removeCallbacks(Runnable runnable) {
    HANDLER.removeCallbacks(runnable);
  }
}
