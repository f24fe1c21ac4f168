/*
 * Robolectric tests that call a video and image plugin on the "yz_video" channel through
 * MainActivity's Flutter engine and check what Dart receives. Each call starts an activity for
 * result. The test captures that activity with ShadowActivity, runs it or fakes its result, and
 * passes the result back to MainActivity so the plugin answers. Replies are recorded as arrays
 * with the status first. Recording uses frames injected through CameraFeed and decoded back with
 * jcodec. Image tests write real bitmaps to the public Pictures folder and measure the scaled
 * copies.
 */
package com.example.yz_video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import com.example.yz_video.activity.VideoRecorderActivity;
import com.example.yz_video.widget.SendView;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.valderex.selrelia.MainActivity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.CameraFeed;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YzVideoPluginTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and an empty
     * reply list.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Object> replies = new ArrayList<>();

    /**
     * Relies on the plugin starting its activity during dispatch, so the next started activity is
     * the one for this call.
     */
    private ShadowActivity.IntentForResult call(String method) {
        main.getFlutterEngine().getDartExecutor().dispatch("yz_video", new MethodCall(method, null), replies::add);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The started activity's result goes back to MainActivity, as Android returns it. */
    private void finish(ShadowActivity.IntentForResult started, Activity activity) {
        // The activity must have finished itself, which is when its result code and intent are
        // final.
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    /** V1: getVideoFile opens the recorder; record, stop, select, and Dart gets the path of an MP4 of what the camera saw. */
    @Test
    public void recordsAVideoAndAnswersItsPath() throws Exception {
        ShadowActivity.IntentForResult started = call("getVideoFile");
        assertEquals(VideoRecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        // Permissions are granted before the recorder is built, because setup runs its create,
        // start and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent)
                .setup().get();

        // 640x480 frame, white with its left half (x 0 to 320) painted black by the default black
        // Paint.
        Bitmap seen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        seen.eraseColor(Color.WHITE);
        new Canvas(seen).drawRect(0, 0, 320, 480, new Paint()); // black on the left
        CameraFeed.show(seen);
        recorder.findViewById(R.id.video_record_btn).performClick();
        // One second of looper time between the two clicks is the length of the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        recorder.findViewById(R.id.video_record_btn).performClick();
        CameraFeed.show(null);
        SendView sendView = recorder.findViewById(R.id.video_send_view);
        // Pressing select confirms the clip and finishes the recorder with the file path.
        sendView.selectLayout.performClick();
        finish(started, recorder);

        Object[] reply = (Object[]) replies.get(0);
        assertEquals("success", reply[0]);
        assertTrue(((String) reply[1]).matches(".*/Movies/VID_\\d+\\.mp4"));
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File((String) reply[1]))).getNativeFrame();
        assertEquals(640, frame.getWidth());
        // Row 240, column 160 is the middle of the left half; column 480 is the middle of the
        // right half. jcodec's plane bytes are signed, so dark luma is strongly negative and
        // bright luma strongly positive.
        assertTrue(frame.getPlaneData(0)[240 * 640 + 160] < -80); // Y: black on the left, white on the right
        assertTrue(frame.getPlaneData(0)[240 * 640 + 480] > 80);
    }

    /** V1's error path: the recorder's code 5 with its "error" reaches Dart as an error. */
    @Test
    public void refusedCameraAnswersAnError() {
        ShadowActivity.IntentForResult started = call("getVideoFile");
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent)
                .setup().get();

        // -1 is PackageManager.PERMISSION_DENIED, given for the camera as if the user had refused
        // it.
        recorder.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        finish(started, recorder);

        assertArrayEquals(new Object[]{"error", "permission denied", null, null}, (Object[]) replies.get(0));
    }

    /** V1, V2 cancelled: leaving the recorder or the picker with back answers null. */
    @Test
    public void cancelledRecorderAndPickerAnswerNull() {
        ShadowActivity.IntentForResult started = call("getVideoFile");
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent)
                .setup().get();
        // Back finishes the activity without a result intent, and the plugin answers success with
        // a null value.
        recorder.onBackPressed();
        finish(started, recorder);
        started = call("getImageFile");
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
        picker.onBackPressed();
        finish(started, picker);

        assertArrayEquals(new Object[]{"success", null}, (Object[]) replies.get(0));
        assertArrayEquals(new Object[]{"success", null}, (Object[]) replies.get(1));
    }

    /** V1 after a configuration change: the recreated activity records and its result reaches Dart. */
    @Test
    public void recorderResultReachesDartAfterAConfigurationChange() {
        // The plugin is built directly, without the engine. It is attached to main with a
        // throwaway listener list, then moved to the recreated activity the way Flutter does after
        // a configuration change. Only listeners registered on the new binding are collected.
        YzVideoPlugin plugin = new YzVideoPlugin();
        List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(binding(main, new ArrayList<>()));
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(binding(recreated, listeners));

        plugin.onMethodCall(new MethodCall("getVideoFile", null), new MethodChannel.Result() {
            public void success(Object result) {
                replies.add(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add(errorCode);
            }

            public void notImplemented() {
            }
        });
        // The start must come from the recreated activity; starting from the old one would leave
        // nothing here.
        ShadowActivity.IntentForResult started = shadowOf(recreated).getNextStartedActivityForResult();
        for (PluginRegistry.ActivityResultListener listener : listeners) {
            // Every collected listener gets the result with the started request code, carrying the
            // path under the "result" extra.
            listener.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("result", "/v.mp4"));
        }

        // Exactly one answer, so the result was taken once and reached the Result given to
        // onMethodCall.
        assertEquals(List.of("/v.mp4"), replies);
    }

    /** A binding for the given activity, keeping the result listeners added to it, as Flutter's does. */
    private static ActivityPluginBinding binding(Activity activity, List<PluginRegistry.ActivityResultListener> listeners) {
        // Only result listeners are kept; listeners of the other kinds are accepted and dropped.
        return new ActivityPluginBinding() {
            public Activity getActivity() {
                return activity;
            }

            public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                listeners.add(listener);
            }

            public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
            }

            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            }
        };
    }

    /**
     * Encodes a solid-colour bitmap at quality 90 in the given format and writes it into the
     * public Pictures folder, creating the folder if needed.
     */
    private File picture(String name, int width, int height, int color, Bitmap.CompressFormat format)
            throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, 90, bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** Picks the file through getImageFile, as the picker returns it, and gives the answer. */
    private Object pick(File file) {
        // No picker UI is run; the result is handed back as the picker would give it, a list under
        // "extra_result_items".
        ShadowActivity.IntentForResult started = call("getImageFile");
        assertEquals(ImageGridActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageItem item = new ImageItem();
        item.path = file.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_result_items", items));
        // remove rather than get, so successive picks in one test each read their own reply from
        // the front.
        Object[] reply = (Object[]) replies.remove(0);
        assertEquals("success", reply[0]);
        return reply[1];
    }

    private static int[] size(Object path) {
        Bitmap bitmap = BitmapFactory.decodeFile((String) path);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /** V2: a picked photo comes back as a JPEG copy scaled into 768x1024, beside it. */
    @Test
    public void picksAnImageAndAnswersTheScaledCopy() throws Exception {
        // 4000x3000: the scale is min(768/4000, 1024/3000) = min(0.192, 0.341) = 0.192, which
        // gives 768x576.
        File photo = picture("photo.jpg", 4000, 3000, 0xFF3366CC, Bitmap.CompressFormat.JPEG);

        Object path = pick(photo);

        // The copy is written beside the source, with "scaled_" added in front of the name.
        assertEquals(new File(photo.getParentFile(), "scaled_photo.jpg").getPath(), path);
        assertArrayEquals(new int[]{768, 576}, size(path));
        // 0xFF is the first byte of every JPEG file.
        assertEquals(0xFF, Files.readAllBytes(new File((String) path).toPath())[0] & 0xFF); // JPEG
    }

    /** The scaling rules: the tighter limit wins for tall and wide images, small ones stay, alpha stays PNG. */
    @Test
    public void scalesWithinBothLimitsKeepingSmallImagesAndAlpha() throws Exception {
        // Tall 1000x2000: min(0.768, 0.512) gives 512x1024. Wide 800x500: min(0.96, 2.048) gives
        // 768x480. 300x200 already fits, so its size stays.
        assertArrayEquals(new int[]{512, 1024},
                size(pick(picture("tall.jpg", 1000, 2000, 0xFF00AA00, Bitmap.CompressFormat.JPEG))));
        assertArrayEquals(new int[]{768, 480},
                size(pick(picture("wide.jpg", 800, 500, 0xFF00AA00, Bitmap.CompressFormat.JPEG))));
        assertArrayEquals(new int[]{300, 200},
                size(pick(picture("small.jpg", 300, 200, 0xFF00AA00, Bitmap.CompressFormat.JPEG))));

        // A half-transparent red 2000x1000 PNG is scaled by 768/2000 = 0.384 to 768x384. It stays
        // PNG because it has alpha; a PNG file's second byte is 'P'.
        Object path = pick(picture("clear.png", 2000, 1000, 0x80FF0000, Bitmap.CompressFormat.PNG));
        assertArrayEquals(new int[]{768, 384}, size(path));
        assertEquals('P', Files.readAllBytes(new File((String) path).toPath())[1]); // PNG
    }

    /** V2 with a picked file that cannot be decoded: Dart gets an error, not a call left open. */
    @Test
    public void undecodablePictureAnswersAnError() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File broken = new File(dir, "broken.jpg");
        // Bytes that no decoder accepts, written under a .jpg name.
        Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
        ShadowActivity.IntentForResult started = call("getImageFile");
        ImageItem item = new ImageItem();
        item.path = broken.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);

        // The result is delivered directly, as the picker would return it, so the plugin tries to
        // scale the broken file.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extra_result_items", items));

        Object[] reply = (Object[]) replies.get(0);
        assertEquals("error", reply[0]);
        assertEquals("resize failed", reply[1]);
    }
}
