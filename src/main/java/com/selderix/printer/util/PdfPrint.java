/*
 * Scales a rendered page bitmap, sends it to a ZpPrinter in horizontal slices of at most
 * MAX_HEIGHT_IMG rows, and after each slice draws the barcodes whose scaled top edge falls inside
 * it. printBitmap drives the flow through scaleBitmap, drawGraphic and checkBarcode, and barcode
 * bounds get the same scale so they line up with the scaled image.
 */
package com.selderix.printer.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.util.LinkedList;

public class PdfPrint {

    private static String TAG = PdfPrint.class.getSimpleName();

    private static long time;

    private final static int BARCODE_TYPE = 128;

    /**
     * MAX_HEIGHT_IMG Height of one printed slice
     */
    private final static int MAX_HEIGHT_IMG = 384 * 3 / 2;

    private final static int OFFSET = 0;

    private final static int DEVIATION = 0;


    private static void printBitmap(ZpPrinter printer, Bitmap bitmap, float scale, LinkedList<BarcodeData> barcodeDataList)
    {
        // Barcode bounds stay in unscaled page coordinates, so checkBarcode multiplies them by
        // this same scale.
        bitmap = scaleBitmap(bitmap, scale);

        int height = bitmap.getHeight();
        Log.d(TAG, "==height:" + height);
        if (height <= MAX_HEIGHT_IMG) {
            Log.d(TAG, "==drawGraphic");
            printer.drawGraphic(0, 0, bitmap);
            checkBarcode(printer, scale, barcodeDataList, 0);
        } else {
            // Print the image in slices of MAX_HEIGHT_IMG rows, then the remainder
            int iteration = (int) (height / MAX_HEIGHT_IMG);
            int position = 0;
            for (int i = 1; i <= iteration; i++) {
                Log.d(TAG, "==y==" + position);
                Log.d(TAG, "==drawGraphic:" + i);
                printer.drawGraphic(0, position, Bitmap.createBitmap(bitmap, 0, position, bitmap.getWidth(), MAX_HEIGHT_IMG));
                checkBarcode(printer, scale, barcodeDataList, position);
                position += MAX_HEIGHT_IMG;
            }
            Log.d(TAG, "==y==" + position);
            Log.d(TAG, "==drawGraphic last");
            // Skipped when the height is an exact multiple, since createBitmap rejects a zero
            // height.
            if (height % MAX_HEIGHT_IMG > 0) {
                printer.drawGraphic(0, position, Bitmap.createBitmap(bitmap, 0, position, bitmap.getWidth(), height % MAX_HEIGHT_IMG));
                checkBarcode(printer, scale, barcodeDataList, position);
            }
        }
    }

    private static void checkBarcode(ZpPrinter printer, float scale, LinkedList<BarcodeData> barcodeDataList, int position) {
        if (barcodeDataList != null) {
            for (BarcodeData data : barcodeDataList) {
                String barcode = data.barcode;
                float top=data.top;
                float bottom=data.bottom;
                float left=data.left;
                float right=data.right;

                int startheight = (int) (top * scale);
                int endheight = (int) (bottom * scale);
                int startwidth = (int) (left * scale);
                // Each barcode is drawn only with the slice holding its top edge, and with its
                // full height even if it runs past that slice.
                if (startheight < position || startheight >= position + MAX_HEIGHT_IMG) {
                    Log.d(TAG, "==" + barcode + "==" + startheight + " >>continue");
                    continue;
                }
                int height = (endheight - startheight);
                // Position is always a multiple of MAX_HEIGHT_IMG, so this gives the offset inside
                // the slice, e.g. 700 becomes 124 in the slice at 576.
                startheight = startheight % MAX_HEIGHT_IMG;
                printer.drawBarCode(startwidth, DEVIATION + startheight, barcode, BARCODE_TYPE, OFFSET, 3, height);
            }
        }
    }

    /**
     * Returns a new bitmap of width and height times scale, filtered through a Matrix.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float scale) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        return newBM;
    }

    private static void logTime(String desc) {
    }
}
