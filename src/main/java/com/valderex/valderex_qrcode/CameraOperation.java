/*
 * Drives the back camera through the old android.hardware.Camera API for the scan view. open
 * attaches the preview to the view's surface and sets NV21 frames, startPreview and stopPreview
 * track whether frames are produced, and callbackFrame sets the zoom and asks for the next frame.
 * The calls go open, startPreview, callbackFrame once per wanted frame, then close. The public
 * methods lock this instance, so camera and previewing change together, while the shared
 * FrameCallback picks up its handler through a volatile field.
 */
package com.valderex.valderex_qrcode;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The back camera of the custom scan view: preview on the view's surface, one NV21 preview frame at
 * a time for the decoder (a message with what 0, arg1 width, arg2 height, obj the bytes), zoom and
 * torch.
 */
public class CameraOperation {
    /**
     * Null until open succeeds and again after close; each method checks it first, so calls on a
     * closed camera do nothing.
     */
    private Camera camera;
    /**
     * Kept in step with the camera so repeated start or stop calls do nothing, and frames are
     * requested only while the preview runs.
     */
    private boolean previewing;
    private final FrameCallback frameCallback = new FrameCallback();

    public synchronized void open(SurfaceHolder holder) throws IOException {
        try {
            // With no id this opens the first back-facing camera and returns null when there is
            // none; a busy or refused camera throws instead, and both cases become IOException.
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera not available", e);
        }
        if (camera == null) {
            throw new IOException("no back camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        // Sets the byte layout the decoder is told the frames have.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
    }

    public synchronized void close() {
        if (camera != null) {
            camera.release();
            camera = null;
            // A released camera no longer previews, so the next open starts with the flag cleared.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Asks for the next frame for handler, at zoom (1.0: none) where the camera zooms. */
    public synchronized void callbackFrame(Handler handler, double zoom) {
        if (camera == null || !previewing) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            List<Integer> ratios = parameters.getZoomRatios();
            int index = 0;
            // getZoomRatios lists ratios times 100 in ascending order, so this picks the largest
            // step not above the wanted zoom: for ratios [100,150,200,300] and zoom 2.2 (220),
            // index stops at 2; a zoom below 1.0 keeps step 0.
            while (index + 1 < ratios.size() && ratios.get(index + 1) <= zoom * 100) {
                index++;
            }
            parameters.setZoom(index);
            camera.setParameters(parameters);
        }
        // The handler is set before arming the callback so the coming frame finds its target.
        frameCallback.handler = handler;
        // A one-shot callback fires for one frame and is then dropped, so each decode has to ask
        // again.
        camera.setOneShotPreviewCallback(frameCallback);
    }

    public synchronized void doSetTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    private static final class FrameCallback implements Camera.PreviewCallback {
        /**
         * Written under this instance's lock but read in the preview callback without it, hence
         * volatile.
         */
        volatile Handler handler;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler target = handler;
            // Cleared so one request yields one message; a frame arriving without a new
            // callbackFrame is dropped.
            handler = null;
            if (target != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                target.obtainMessage(0, size.width, size.height, data).sendToTarget();
            }
        }
    }
}
