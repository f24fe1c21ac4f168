package com.selvitro.kit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap scaling for thumbnails and for the AI models' input.
 */
public class BitmapUtils {

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The centred square as high as the bitmap (the image without the side bars), scaled to width
     * by height: its ARGB pixels, row after row.
     */
    public static int[] toCroppedPixels(Bitmap bitmap, int width, int height) {
        int side = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - side) / 2f, 0);
        matrix.postScale(width / (float) side, height / (float) side);
        Bitmap square = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(square).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        square.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
