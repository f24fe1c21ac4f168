package com.selvitro.kit;

import android.graphics.Bitmap;

public interface RecorderCallback {
    /**
     * Receives the output path, even when no frames were encoded, or null when encoding failed.
     */
    void onRecordingFinished(String path);

    /**
     * Called on the UI thread for frame indices 0..totalFrames-1. The pixels are read as width x
     * height.
     */
    Bitmap frameAt(int frame, int width, int height);
}
