// Stand-in for HMS Scan Kit's HmsScanAnalyzer (Huawei's repository is not served here): decodes a
// frame with ZXing. Scan Kit's type bits: QR 1, Aztec 2, Data Matrix 4, PDF417 8, Code 39 16,
// Code 93 32, Code 128 64, EAN-13 128, EAN-8 256, ITF 512, UPC-A 1024, UPC-E 2048, Codabar 4096.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((options.types & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (options.photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
    }

    /** The codes found in the frame, keyed from 0; empty when there is none. */
    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        Bitmap bitmap = frame.readBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        SparseArray<HmsScan> found = new SparseArray<>();
        try {
            // Decodes at most one code per frame, while Scan Kit's analyzer can return several
            // codes from one frame.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            int type = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
            // The zoom is always 1.0 here, while Scan Kit can suggest a zoom for distant codes.
            found.put(0, new HmsScan(result.getText(), type, 1.0));
        } catch (ReaderException e) {
            // no code in this frame
        }
        return found;
    }

    /**
     * Runs on the caller's thread and returns a finished Task; Scan Kit's version decodes
     * asynchronously.
     */
    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        try {
            SparseArray<HmsScan> found = analyseFrame(frame);
            List<HmsScan> list = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                list.add(found.valueAt(i));
            }
            return new Task<>(list, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
