/*
 * Exercises the QR code plugin through the Robolectric MainActivity's Flutter engine, with native
 * graphics so real bitmaps can be drawn and decoded. Method calls go on CHANNEL and their answers
 * collect in replies, while everything the plugin sends toward Dart, stream events included, lands
 * in events. Codes are drawn with ZXing by code and either shown to CameraFeed for the camera or
 * saved by file as a PNG for a gallery pick; scan screens are built from the intent the plugin
 * started. until and pass alternate looper time with real sleeps so decoding can finish, and
 * takePictureAway clears CameraFeed after each test.
 */
package com.valderex.valderex_qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.ml.scan.HmsScan;
import com.valderex.selrelia.MainActivity;
import com.valderex.valderex_qrcode.dialog.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.CameraFeed;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValderexQrcodePluginTest {
    private static final String CHANNEL = "com.valderex.fpfmain/QRCode";
    private static final String STREAM = CHANNEL + "/stream";

    private MainActivity main;
    private DartExecutor dart;
    private final List<Object> replies = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void startApp() {
        // A static field outlives each test, so it is set to true again before the app starts.
        CommonHandler.sendData = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        // Records messages on every channel; stream events arrive as ["success", value] arrays,
        // the same shape as replies.
        dart.setDartReceiver((channel, message, reply) -> events.add(message));
    }

    @After
    public void takePictureAway() {
        CameraFeed.show(null);
    }

    /**
     * Idling after dispatch runs what the plugin posted; an answer can still come later, for
     * instance from a scan screen, and is appended to replies then.
     */
    private void call(String method, Object arguments) {
        dart.dispatch(CHANNEL, new MethodCall(method, arguments), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call that is answered at once, with null, apart from the replies to the scan calls. */
    private void answeredAtOnce(String method, Object arguments) {
        // Answers go to a local list so they cannot mix with a scan's pending reply in replies;
        // exactly one ["success", null] must be there after one idle.
        List<Object> answers = new ArrayList<>();
        dart.dispatch(CHANNEL, new MethodCall(method, arguments), answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertArrayEquals(new Object[]{"success", null}, (Object[]) answers.get(0));
    }

    /**
     * Reads its arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * at the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Bitmap code(String text, BarcodeFormat format) throws Exception {
        // QR codes are drawn square at 240 by 240, other formats at 240 by 80, a bar-code shape.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 240, format == BarcodeFormat.QR_CODE ? 240 : 80);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // A row-major walk: with width 240, i = 245 is x = 5, y = 1; set modules become opaque
            // black and all others opaque white.
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static Uri file(Bitmap picture) throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoder reads exactly the drawn modules; quality 100 has no
            // effect on PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri, the form set as data on a gallery pick's result intent.
        return Uri.fromFile(file);
    }

    /** Lets the camera's frames come and the decoder work until done, for at most 5 s. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        pass(done, 40);
    }

    /** Lets steps of 100 ms of camera frames pass, or fewer when done. */
    private static void pass(BooleanSupplier done, int steps) throws InterruptedException {
        // done is checked before each step, so nothing runs if it already holds; the real 30 ms
        // sleep gives work on other threads time that idling the looper does not.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    private ActivityController<ScanCodeHWActivity> scanScreen(String method, Object arguments) {
        call(method, arguments);
        // The plugin opens the scan screen with an intent, and the screen is built from that same
        // intent through create, start and resume.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ScanCodeHWActivity.class, started).setup();
    }

    /** Q1: the scan screen answers the camera's code with the default category, also after a hint was shown meanwhile; the later null is swallowed. */
    @Test
    public void getQRCodeAnswersTheScannedCode() throws Exception {
        // The second entry is marked default, so the answer carries its type, 2, as categoryType.
        List<Map<String, Object>> category = Arrays.asList(map("type", 1, "text", "Sow"),
                map("type", 2, "text", "Boar", "isDefault", true));
        ActivityController<ScanCodeHWActivity> screen = scanScreen("getQRCode", map("tips", "scan", "category", category));
        TextView tips = screen.get().findViewById(R.id.tips);
        assertEquals("scan", tips.getText().toString());
        // A hint shown while the screen waits is answered on its own and leaves the pending scan
        // reply in place.
        answeredAtOnce("showBottomHint", map("title", "Sow 12", "content", "weighed"));

        CameraFeed.show(code("ABC-123", BarcodeFormat.QR_CODE));
        until(() -> !replies.isEmpty());
        assertTrue(screen.get().isFinishing());
        // Tearing the screen down after the scan is what could send the later null; replies still
        // holding one entry shows it was not sent.
        screen.pause().stop().destroy();

        assertEquals(1, replies.size());
        assertArrayEquals(new Object[]{"success", map("scanString", "ABC-123", "codeType", "1", "categoryType", 2)},
                (Object[]) replies.get(0));
    }

    /** Q1: a gallery picture without a code gives a toast; one with a bar code answers; closing answers null. */
    @Test
    public void galleryPictureIsDecodedAndClosingAnswersNull() throws Exception {
        ActivityController<ScanCodeHWActivity> screen = scanScreen("getQRCode", map("tips", "scan"));
        Activity activity = screen.get();
        // The photo icon asks for a picture with ACTION_GET_CONTENT.
        activity.findViewById(R.id.icon_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A blank 200 by 200 bitmap holds no code: a toast shows and nothing is answered, so the
        // screen stays open for another pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(file(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))));
        assertEquals("未发现二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());

        // A bar code from a file is answered with its own codeType and without categoryType, since
        // no category was passed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(file(code("SOW-0042", BarcodeFormat.CODE_128))));
        assertArrayEquals(new Object[]{"success", map("scanString", "SOW-0042", "codeType", "64")},
                (Object[]) replies.get(0));

        replies.clear();
        ActivityController<ScanCodeHWActivity> again = scanScreen("getQRCode", map("tips", "scan"));
        // Closing with the back button instead of scanning answers null.
        again.get().findViewById(R.id.back).performClick();
        again.pause().stop().destroy();
        assertArrayEquals(new Object[]{"success", null}, (Object[]) replies.get(0));
    }

    /** Q2: one event per startScan; the dialogs and the hint show; finish closes with a null event; each call is answered. */
    @Test
    public void streamSendsOneEventPerStartScanAndShowsDialogs() throws Exception {
        // The listen reply goes to replies, so events only gets what the plugin sends.
        dart.dispatch(STREAM, new MethodCall("listen", null), replies::add);
        ActivityController<ScanCodeHWActivity> screen = scanScreen("getQRCodeStream", map("tips", "stream"));
        CameraFeed.show(code("ABC-123", BarcodeFormat.QR_CODE));
        until(() -> !events.isEmpty());
        // Eight more steps with the code still in view confirm that no second event comes without
        // startScan.
        pass(() -> events.size() > 1, 8);
        assertEquals(1, events.size());
        assertArrayEquals(new Object[]{"success", map("scanString", "ABC-123", "codeType", "1")},
                (Object[]) events.get(0));

        // startScan arms one more scan, giving a second event.
        answeredAtOnce("startScan", null);
        until(() -> events.size() > 1);
        assertEquals(2, events.size());

        answeredAtOnce("showBottomHint", map("title", "Sow 12", "content", "weighed"));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ll_bottom_hint).getVisibility());
        // Only the hint shows; the category row stays hidden, as no category was passed.
        assertEquals(View.GONE, screen.get().findViewById(R.id.ll_category).getVisibility());
        assertEquals("weighed", ((TextView) screen.get().findViewById(R.id.tv_bottom_hint_content)).getText().toString());

        answeredAtOnce("showTitleDialog", map("title", "Found", "content", "pen 3", "secContent", "", "contentTextSize", 16,
                "contentGravity", "center"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Found", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // An empty secContent hides the second content line.
        assertEquals(View.GONE, dialog.findViewById(R.id.contentSec).getVisibility());
        // Confirming dismisses the dialog, and a third event follows.
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        until(() -> events.size() > 2);
        assertEquals(3, events.size());

        answeredAtOnce("showNoTitleDialog", map("content", "no title", "contentTextSize", 14, "contentGravity", "left"));
        assertEquals("no title",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());

        answeredAtOnce("finish", null);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // finish ends the stream with ["success", null] as its last event.
        assertArrayEquals(new Object[]{"success", null}, (Object[]) events.get(events.size() - 1));
    }

    /** Q2's dialog: content without a size keeps the layout's text size; cancelling it reaches the cancel listener. */
    @Test
    public void dialogWithoutSizeShowsContentAndTellsItsCancel() {
        List<String> cancelled = new ArrayList<>();
        // Built directly instead of through the plugin; the last argument is the cancel listener.
        CustomDialog dialog = new CustomDialog(main, R.layout.no_title_dialog_custom, null, () -> cancelled.add("cancel"))
                .setContent("pen 3");
        dialog.show();
        // No contentTextSize was passed, yet the content has a positive text size, the one from
        // the layout.
        assertTrue(((TextView) dialog.findViewById(R.id.content)).getTextSize() > 0);

        dialog.onBackPressed();
        // Idling runs the posted cancel, so the listener has been called once before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("cancel"), cancelled);
    }

    /** Q3: the platform view scans with its own camera, one reply, then an event per startScan; its album decodes. */
    @Test
    public void customScanViewAnswersAndStreams() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The factory is looked up by its view type and created with view id 0 and the orientation
        // and tips as creation arguments.
        PlatformView view = main.getFlutterEngine().getPlatformViewFactories().get("com.valderex.view/CustomScanView")
                .create(main, 0, map("orientation", "Portrait", "tips", "point at the tag"));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(view.getView());
        SurfaceView surface = view.getView().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder does not announce its surface itself, so each registered callback is
        // told of it; iterating over a copy keeps the loop steady if a callback changes the
        // registered list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }

        // The view's own camera answers this call once, through replies.
        call("getQRCodeByCustomScanView", null);
        CameraFeed.show(code("ABC-123", BarcodeFormat.QR_CODE));
        until(() -> !replies.isEmpty());
        assertArrayEquals(new Object[]{"success", map("scanString", "ABC-123", "codeType", "1")},
                (Object[]) replies.get(0));

        dart.dispatch(STREAM, new MethodCall("listen", null), r -> { });
        // Asking for the stream arms nothing: eight steps with the code in view pass without an
        // event until startScan.
        answeredAtOnce("getQRCodeStreamByCustomScanView", null);
        pass(() -> !events.isEmpty(), 8);
        assertTrue(events.isEmpty());
        answeredAtOnce("startScan", null);
        until(() -> !events.isEmpty());
        assertArrayEquals(new Object[]{"success", map("scanString", "ABC-123", "codeType", "1")},
                (Object[]) events.get(0));

        // The photo icon starts ImageActivity from the main activity, which then asks for a
        // picture in turn.
        view.getView().findViewById(R.id.icon_photo).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity album = Robolectric.buildActivity(ImageActivity.class, started).setup().get();
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file(code("EAR-7", BarcodeFormat.QR_CODE))));
        // The album's decoded code becomes the second stream event, after which the album
        // finishes.
        assertArrayEquals(new Object[]{"success", map("scanString", "EAR-7", "codeType", "1")},
                (Object[]) events.get(1));
        assertTrue(album.isFinishing());
        view.dispose();
    }

    /** Q3: the decode handler in its async mode (555) answers the camera's code as in its sync mode. */
    @Test
    public void asyncDecodeAnswersTheCode() throws Exception {
        CameraOperation camera = new CameraOperation();
        // The camera is opened on the holder of a new SurfaceView that is not added to any window.
        camera.open(new SurfaceView(main).getHolder());
        call("getQRCodeByCustomScanView", null);
        // The call above leaves a reply pending, which this handler's async path then answers from
        // the camera's frames.
        CommonHandler handler = new CommonHandler(main, camera, YZSacnAndroidHWView.MULTIPROCESSOR_ASYN_CODE);
        CameraFeed.show(code("ABC-123", BarcodeFormat.QR_CODE));
        until(() -> !replies.isEmpty());
        // The handler is quit and the camera closed only after the reply, so decoding runs until
        // then.
        handler.quit();
        camera.close();

        assertArrayEquals(new Object[]{"success", map("scanString", "ABC-123", "codeType", "1")},
                (Object[]) replies.get(0));
    }

    /** Q4: DefinedActivity returns the scanned HmsScan to its Java caller. */
    @Test
    public void definedActivityReturnsTheScan() throws Exception {
        // Started for result with request code 7, as a Java caller would; the started intent is
        // read back to build the screen.
        main.startActivityForResult(new Intent(main, DefinedActivity.class), 7);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<DefinedActivity> screen = Robolectric.buildActivity(DefinedActivity.class, started).setup();
        CameraFeed.show(code("4006381333931", BarcodeFormat.EAN_13));
        // The screen finishes by itself once it has a scan.
        until(() -> screen.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The result intent carries the HmsScan as a parcelable under SCAN_RESULT, with the code's
        // digits as its original value.
        HmsScan scan = shadowOf(screen.get()).getResultIntent().getParcelableExtra(DefinedActivity.SCAN_RESULT);
        assertEquals("4006381333931", scan.getOriginalValue());
        assertEquals(128, scan.getScanType());
    }
}
