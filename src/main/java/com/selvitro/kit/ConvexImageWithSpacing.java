package com.selvitro.kit;

/**
 * A frame with an overlay of width by height at (offsetX, offsetY), shown as a highlight.
 */
public class ConvexImageWithSpacing extends RawImage {
    public ConvexSpacingParams params;

    public static class ConvexSpacingParams {
        public byte[] data;
        public float scale;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
    }
}
