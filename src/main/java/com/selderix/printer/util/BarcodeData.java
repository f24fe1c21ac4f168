package com.selderix.printer.util;

import android.graphics.Bitmap;

/**
 * Barcode found on a rendered page: its bitmap, text, format and bounds in page coordinates.
 */
public class BarcodeData {
    public Bitmap bitmap;
    public String barcode;
    public int barcodeFormat;
    public float top;
    public float left;
    public float right;
    public float bottom;
    /**
     * Bounds are unscaled page coordinates; PdfPrint multiplies them by the print scale before
     * comparing them with printed slice rows.
     */
    public BarcodeData(Bitmap bitmap, String barcode, int barcodeFormat,float top,float left,float right,float bottom) {
        this.bitmap = bitmap;
        this.barcode = barcode;
        this.barcodeFormat = barcodeFormat;
        this.top=top;
        this.left=left;
        this.right=right;
        this.bottom=bottom;
    }
}
