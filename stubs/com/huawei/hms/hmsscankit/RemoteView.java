// Stand-in for HMS Scan Kit's RemoteView (Huawei's repository is not served here): the scan view
// that owns the camera. From onStart to onStop it holds the phone's camera (android.hardware.Camera);
// each preview frame is decoded (the whole frame) until a code is found, which goes to the result
// callback. pauseContinuouslyScan/resumeContinuouslyScan stop and restart the decoding; the light is
// the camera's torch.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

/**
 * Drives one camera through the activity's lifecycle calls: onStart opens it and binds the preview
 * surface (a failure leaves no camera), onResume installs the frame callback and starts the
 * preview, onPause removes both, and onStop releases the camera and clears the light flag. Each
 * frame's luminance bytes become a grey bitmap for ScanUtil, and any codes it finds reach the
 * callback only while scanning is not paused and a callback is set.
 */
public class RemoteView extends FrameLayout {
    private static final String TAG = "RemoteView";
    private final HmsScanAnalyzerOptions options;
    private final SurfaceView preview;
    private Camera camera;
    private OnResultCallback callback;
    private boolean paused;
    private boolean light;

    private RemoteView(Context context, int formats) {
        super(context);
        options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(formats).create();
        preview = new SurfaceView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no camera", e);
            camera = null;
        }
    }

    public void onResume() {
        if (camera != null) {
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    decode(data, camera.getParameters().getPreviewSize());
                }
            });
            camera.startPreview();
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void onStop() {
        if (camera != null) {
            camera.release();
            camera = null;
            light = false;
        }
    }

    public void onDestroy() {
        onStop();
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public boolean getLightStatus() {
        return light;
    }

    public void switchLight() {
        light = !light;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /** An NV21 frame: its luminance plane is the picture decoded. */
    private void decode(byte[] nv21, Camera.Size size) {
        if (paused || callback == null) {
            return;
        }
        int[] pixels = new int[size.width * size.height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (nv21[i] & 0xFF) * 0x010101;
        }
        Bitmap frame = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
        HmsScan[] result = ScanUtil.decodeWithBitmap(getContext(), frame, options);
        if (result.length > 0) {
            callback.onResult(result);
        }
    }

    public static class Builder {
        private Activity context;
        private int formats;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /** The scan box on screen; this stand-in decodes the whole frame. */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setFormat(int... formats) {
            for (int format : formats) {
                this.formats |= format;
            }
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, formats);
        }
    }
}
