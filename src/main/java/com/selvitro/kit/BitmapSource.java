package com.selvitro.kit;

/**
 * A frame with an overlay of width by height at (offsetX, offsetY), shown as a mask.
 */
public class BitmapSource extends RawImage {
    public ConvexParams params;

    public static class ConvexParams {
        public byte[] data;
        public float scale;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
    }
}
