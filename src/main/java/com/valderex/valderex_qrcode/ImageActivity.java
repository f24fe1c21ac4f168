/*
 * A screen with no layout of its own that only runs the gallery picker. onCreate starts the
 * picker; onActivityResult loads the chosen image as a bitmap, decodes it with HMS ScanUtil in
 * photo mode for all code formats, and hands the first code to
 * ValderexQrcodePlugin.sendEventOrResult, finishing afterwards in every case.
 */
package com.valderex.valderex_qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The album button of the custom scan view: picks a picture in the gallery and decodes it. A code
 * goes to Dart as the scan view's result ({scanString, codeType}); none gives a toast.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // onActivityResult does not check the request code, since this activity starts only this
        // one request.
        startActivityForResult(pick, YZSacnAndroidHWView.REQUEST_CODE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or no data sends nothing and shows no toast; the activity just
        // finishes.
        if (resultCode == RESULT_OK && data != null) {
            HmsScan[] scans = null;
            try {
                Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                if (picture != null) {
                    scans = ScanUtil.decodeWithBitmap(this, picture,
                            new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(ScanCodeHWActivity.ALL_SCAN_FORMATS).setPhotoMode(true).create());
                }
            } catch (IOException e) {
                // unreadable: no code
            }
            // Only the first code found is reported, and an empty value counts as none found.
            if (scans != null && scans.length > 0 && !TextUtils.isEmpty(scans[0].getOriginalValue())) {
                Map<String, Object> map = new HashMap<>();
                map.put("scanString", scans[0].getOriginalValue());
                map.put("codeType", String.valueOf(scans[0].getScanType()));
                ValderexQrcodePlugin.sendEventOrResult(map);
            } else {
                Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path, so the activity never stays open once the picker returns.
        finish();
    }
}
