package com.selvitro.kit;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Bitmaps from pixel bytes.
 */
public class BitmapBuilder {

    /** rgba holds width * height pixels of four bytes (R, G, B, A), row after row. */
    public static Bitmap fromRgba(byte[] rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        return bitmap;
    }
}
