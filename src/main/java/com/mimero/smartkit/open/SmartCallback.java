/*
 * Receives events from the smart view: quitting, saved bitmaps with a back-fat value, live frames,
 * JSON reports and probe liveness.
 */
package com.mimero.smartkit.open;

import android.graphics.Bitmap;

public interface SmartCallback {

    void onSmartQuit();
    /**
     * 回调位图
     */
    void onSaveImage(Bitmap[] bitmaps, float backFat);

    void onRealTimeImage(Bitmap bitmap);

    void onDataReport(String json);

    void onProbeLive(boolean isLive);

}
