/*
 * Lazily created singleton that keeps the application context's display metrics. It gives the
 * screen width in pixels and converts dp to pixels.
 */
package com.example.yz_video;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for the video widgets.
 */
public class Utils {

    private static Utils instance;
    private final DisplayMetrics metrics;

    private Utils(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static Utils getInstance(Context context) {
        if (instance == null) {
            instance = new Utils(context.getApplicationContext());
        }
        return instance;
    }

    public int getWidthPixels() {
        return metrics.widthPixels;
    }

    public int dp2px(float dp) {
        // The added 0.5 rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28
        // px.
        return (int) (dp * metrics.density + 0.5f);
    }
}
