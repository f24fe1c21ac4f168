/*
 * Supplies bitmaps and view-mapping values for a gradient display. The base class answers every
 * query with zero, an origin point or null and ignores its setters, so subclasses override only
 * what they provide. Two static factories build 1x128 grey RGBA strips, and DEFAULT_PROVIDER
 * overrides the three bitmap getters to build fresh images on each call instead of returning the
 * stored fields.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;

public class GradientProvider {
    public static GradientProvider sharedInstance = null;

    /**
     * Returned as they are by the base getters below; DEFAULT_PROVIDER's getters do not read them.
     */
    public Bitmap outlineBitmap;
    public Bitmap rampBitmap;
    public Bitmap fillBitmap;

    public Bitmap getFillBitmap() {
        return this.fillBitmap;
    }

    public Bitmap getOutlineBitmap() {
        return this.outlineBitmap;
    }

    public Bitmap getRampBitmap() {
        return this.rampBitmap;
    }

    /** The image at its own width (the thumbnail). */
    public Bitmap getBitmap() {
        // In the base class getThumbnail returns null, so this returns null as well unless a
        // subclass overrides getThumbnail.
        return getThumbnail();
    }

    /** The width the image is shown at, the thumbnail centred in it. */
    public int getImageWidth() {
        // Base getStride returns 0, so the base width is 0.
        return getStride();
    }

    public FloatPoint getOffset() {
        return new FloatPoint(0.0f, 0.0f);
    }

    public float getScale() {
        return 0.0f;
    }

    public void setScale(float scale) {

    }

    public float getViewWidth() {
        return 0.0f;
    }

    public void setViewWidth(float width) {

    }

    public int getCount() {
        return 0;
    }

    public Bitmap getThumbnail() {
        return null;
    }

    public int getRotation() {
        return 0;
    }

    public int getDepth() {
        return 0;
    }

    public Bitmap getMask() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public int getSize() {
        return 0;
    }

    public Bitmap getOverlay() {
        return null;
    }

    public int getIndex() {
        return 0;
    }

    public int getOffsetX() {
        return 0;
    }

    public Bitmap getHighlight() {
        return null;
    }

    public int getStride() {
        return 0;
    }

    public float getScaleFactor() {
        return 0.0f;
    }

    public float getAngleSpan() {
        return 0.0f;
    }

    /**
     * Each mapping method ignores its arguments and returns a new origin point, so callers get a
     * distinct object on every call.
     */
    public FloatPoint mapPoint(FloatPoint point) {
        return new FloatPoint(0.0f, 0.0f);
    }

    public FloatPoint unmapPoint(FloatPoint point) {
        return new FloatPoint(0.0f, 0.0f);
    }

    public FloatPoint mapPointScaled(FloatPoint point, float scale) {
        return new FloatPoint(0.0f, 0.0f);
    }

    public FloatPoint unmapPointScaled(FloatPoint point, float scale) {
        return new FloatPoint(0.0f, 0.0f);
    }

    public float getViewSpacing() {
        return 0.0f;
    }

    public float getSampleSpacing() {
        return 0.0f;
    }

    // 1x128 RGBA gradient: rows 0..63 fall from 63 to 0, rows 64..127 wrap from 0 downwards
    public static Bitmap createRampBitmap() {
        // 128 pixels times 4 bytes (red, green, blue, alpha) give the 512-byte buffer, and alpha
        // is always 255.
        byte[] rampData = new byte[512];
        for (int i = 0; i < 64; i++) {
            rampData[i * 4 + 0] = (byte) (63 - i);
            rampData[i * 4 + 1] = (byte) (63 - i);
            rampData[i * 4 + 2] = (byte) (63 - i);
            rampData[i * 4 + 3] = (byte) 255;
        }
        for (int i = 64; i < 128; i++) {
            // 64 - i turns negative after the first pixel of this half and the byte cast wraps it:
            // i = 65 gives 255 and i = 127 gives 193.
            rampData[i * 4 + 0] = (byte) (64 - i);
            rampData[i * 4 + 1] = (byte) (64 - i);
            rampData[i * 4 + 2] = (byte) (64 - i);
            rampData[i * 4 + 3] = (byte) 255;
        }
        return BitmapBuilder.fromRgba(rampData, 1, 128);
    }

    // 1x128 RGBA gradient falling from 127 to 0
    public static Bitmap createFillBitmap() {
        byte[] fillData = new byte[512];
        for (int i = 0; i < 128; i++) {
            // 127 - i stays within 0..127, so the mask leaves it unchanged; pixel 0 is 127 and
            // pixel 127 is 0.
            fillData[i * 4 + 0] = (byte) ((127 - i) & 255);
            fillData[i * 4 + 1] = (byte) ((127 - i) & 255);
            fillData[i * 4 + 2] = (byte) ((127 - i) & 255);
            fillData[i * 4 + 3] = (byte) 255;
        }
        return BitmapBuilder.fromRgba(fillData, 1, 128);
    }

    /**
     * Each getter builds a new bitmap per call: getFillBitmap returns the two-part strip from
     * createRampBitmap, and getOutlineBitmap returns the single falling strip from
     * createFillBitmap.
     */
    public static final GradientProvider DEFAULT_PROVIDER = new GradientProvider() {
        @Override
        public Bitmap getRampBitmap() {
            return new DetectionResult(0).toBitmap();
        }

        @Override
        public Bitmap getFillBitmap() {
            return GradientProvider.createRampBitmap();
        }

        @Override
        public Bitmap getOutlineBitmap() {
            return GradientProvider.createFillBitmap();
        }
    };
}
