/*
 * Records an MP4 from the camera behind a SurfaceView and returns the file's path. The camera
 * opens once CAMERA and RECORD_AUDIO are granted, either after the permission request or in
 * onResume. Preview starts when both the camera and the surface exist, whichever of them arrives
 * second. The record button toggles on whether a MediaRecorder exists. A finished clip hides the
 * button and starts SendView; back deletes the clip and shows the button again, and select returns
 * the path. Every error ends the activity through fail.
 */
package com.example.yz_video.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.example.yz_video.R;
import com.example.yz_video.widget.SendView;

import java.io.File;

/**
 * Records a video with the back camera. The record button starts and stops the recording; then
 * SendView offers back (discard and record again) and select (return the file).
 * Result: RESULT_OK with extra "result" (the MP4 file's path), or RESULT_ERROR with extra "error".
 */
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * The value differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell an error
     * from both.
     */
    public static final int RESULT_ERROR = 5;
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private SurfaceView surfaceView;
    private TextView recordButton;
    private SendView sendView;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;
    /**
     * Needed because the camera may open before or after the surface is created; preview needs
     * both.
     */
    private boolean surfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        surfaceView = findViewById(R.id.video_surface);
        surfaceView.getHolder().addCallback(this);
        recordButton = findViewById(R.id.video_record_btn);
        sendView = findViewById(R.id.video_send_view);
        recordButton.setOnClickListener(v -> {
            // recorder is non-null only between a successful start and its release, so it serves
            // as the recording flag.
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        sendView.backLayout.setOnClickListener(v -> {
            // videoFile keeps the deleted path; the next startRecording assigns a new file.
            videoFile.delete();
            sendView.stopAnim();
            recordButton.setVisibility(View.VISIBLE);
        });
        sendView.selectLayout.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("result", videoFile.getAbsolutePath()));
            finish();
        });
        // Without the permissions the camera stays closed until onRequestPermissionsResult; with
        // them, onResume opens it.
        if (!hasPermissions()) {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Rechecks every permission rather than reading grantResults, so a partial grant counts as
        // denied.
        if (hasPermissions()) {
            openCamera();
        } else {
            fail("permission denied");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera == null check stops a second open when the camera is already open, for
        // instance after onRequestPermissionsResult opened it.
        if (camera == null && hasPermissions()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running recording is discarded on pause. releaseRecorder relocks the camera, so the
        // camera can be released just below.
        if (recorder != null) {
            // an interrupted recording is discarded
            releaseRecorder();
            videoFile.delete();
            recordButton.setSelected(false);
            recordButton.setText(R.string.video_record);
        }
        if (camera != null) {
            // Releasing on pause frees the camera for other apps; the button stays disabled until
            // onResume reopens the camera.
            camera.release();
            camera = null;
            recordButton.setEnabled(false);
        }
    }

    private void openCamera() {
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            camera = Camera.open();
            if (camera == null) {
                fail("no back camera");
                return;
            }
            // Rotates the preview 90 degrees; the file gets the same 90 degrees through
            // setOrientationHint.
            camera.setDisplayOrientation(90);
            if (surfaceReady) {
                startPreview();
            }
            // Enables the button again after onPause disabled it.
            recordButton.setEnabled(true);
        } catch (RuntimeException e) {
            fail("camera: " + e.getMessage());
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            fail("camera preview: " + e.getMessage());
        }
    }

    private void startRecording() {
        try {
            videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                    "VID_" + System.currentTimeMillis() + ".mp4");
            // MediaRecorder can use the camera only after it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs its setters in this order: sources, output format, encoders and
            // sizes, output file, then prepare. Calling them out of order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 640x480 at 2,000,000 bits per second comes to about 15 MB of video per minute,
            // before audio.
            recorder.setVideoSize(640, 480);
            recorder.setVideoEncodingBitRate(2000000);
            recorder.setOrientationHint(90);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            recordButton.setSelected(true);
            recordButton.setText(R.string.video_stop);
        } catch (Exception e) {
            // Any failure during setup releases whatever was created and ends the activity with
            // the message.
            releaseRecorder();
            fail("recording: " + e.getMessage());
        }
    }

    private void stopRecording() {
        recordButton.setSelected(false);
        recordButton.setText(R.string.video_record);
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
            // example on a stop right after start.
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any frame was written: nothing to keep, record again
            releaseRecorder();
            videoFile.delete();
            return;
        }
        // Released before SendView appears, which gives the locked camera back to this activity.
        releaseRecorder();
        recordButton.setVisibility(View.GONE);
        sendView.startAnim();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset returns the recorder to its idle state and release frees it. lock undoes the
            // unlock done in startRecording.
            recorder.reset();
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    private void fail(String error) {
        // No retry happens; the caller gets RESULT_ERROR with this text.
        setResult(RESULT_ERROR, new Intent().putExtra("error", error));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            // When the camera opened first, preview starts here once the surface exists.
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a camera opened later waits for the next surfaceCreated before starting
        // preview.
        surfaceReady = false;
    }
}
