package com.selvitro.kit;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * One frame kept by the screen: the raw frame, its thumbnail, whether the user selected it, the
 * screen mode it was taken in (1: back-fat, no selection), whether it is the one shown, its marks
 * and the back-fat analysis (bundle, score).
 */
public class SampleRecord {
    public RawImage rawImage;
    public Bitmap thumbnail;
    public boolean selected;
    public int mode;
    public boolean active;
    public MarkManager markers = new MarkManager();
    public Bundle bundle;
    public float bfScore;

    public SampleRecord(RawImage rawImage) {
        this.rawImage = rawImage;
    }
}
