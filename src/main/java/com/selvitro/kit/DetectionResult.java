package com.selvitro.kit;

import android.graphics.Bitmap;

/**
 * The colour table a frame is shown with: 256 packed colours (red in the low byte, alpha in the
 * high byte), as the converters read them, and its legend, the gray bar.
 */
public class DetectionResult {
    public final int[] lut;

    public DetectionResult(int[] lut) {
        this.lut = lut;
    }

    /** The table numbered map; 0, the only one the kit names, is gray from black to white. */
    public DetectionResult(int map) {
        this.lut = new int[256];
        for (int v = 0; v < 256; v++) {
            lut[v] = 0xFF000000 | v << 16 | v << 8 | v;
        }
    }

    public Bitmap getBitmap() {
        return toBitmap();
    }

    /** The legend: one column of the table's colours, the brightest on top. */
    public Bitmap toBitmap() {
        byte[] rgba = new byte[256 * 4];
        for (int y = 0; y < 256; y++) {
            int colour = lut[255 - y];
            for (int b = 0; b < 4; b++) {
                rgba[y * 4 + b] = (byte) (colour >> (8 * b));
            }
        }
        return BitmapBuilder.fromRgba(rgba, 1, 256);
    }
}
