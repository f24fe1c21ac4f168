/*
 * Opens the ultrasound screen the way Flutter does: it dispatches jumpToNativeSmart on the
 * plugin's method channel from a MainActivity, then builds the SmartActivity that this call
 * starts. The screen is then driven against a local UltrasoundProbe. The helpers chain together.
 * open builds the screen. live waits out the scan task's countdown and taps freeze until frames
 * arrive. freeze taps again and waits for the frozen label. await polls the main looper because
 * probe traffic arrives asynchronously. Replies to the method call land in replies, which the
 * result tests parse as JSON.
 */
package com.valderex.valderex_flutter_smart_ultrasound_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mimero.smartkit.open.SmartSetting;
import com.mimero.smartkit.view.NumberPickerView;
import com.mimero.smartkit.view.SmartFragment;
import com.selvitro.kit.ConnectionManager;
import com.selvitro.kit.DeviceHub;
import com.selvitro.kit.Ex32Setting;
import com.selvitro.kit.PreferenceStore;
import com.selvitro.kit.RawImage;
import com.selvitro.kit.ScanController;
import com.valderex.selrelia.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodCall;
import probe.UltrasoundProbe;

/** The smart ultrasound screen as Flutter opens it through the plugin, against the stand-in probe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartScreenTest {
    /**
     * A fresh probe listens before each screen connects; tests that need a different probe stop
     * this one and replace it.
     */
    private UltrasoundProbe probe;
    private final List<Object> replies = new ArrayList<>();
    private SmartActivity screen;

    @Before
    public void setUp() throws Exception {
        // Points the connection at the local probe, and nulls the static store so this test does
        // not start with the previous test's instance.
        ConnectionManager.host = "127.0.0.1";
        PreferenceStore.instance = null;
        probe = new UltrasoundProbe("EX-32 AF0001");
        probe.start();
    }

    @After
    public void tearDown() {
        // This static state outlives a test: gain goes back to -1, and the hub, if one was
        // created, is released and shut down before the probe stops.
        SmartSetting.currentGain = -1;
        if (DeviceHub.getInstance(null) != null) {
            DeviceHub.getInstance(null).release();
            DeviceHub.getInstance(null).shutdown();
        }
        probe.stop();
    }

    /** U1, U2: the call opens the screen with the code, ear tag and position lines; the probe connects. */
    @Test
    public void opensWithTheInformationLinesAndConnects() {
        open(0);
        // The information text joins the code, ear tag and position from open's arguments with
        // CRLF line breaks.
        assertEquals("编码: A1\r\n耳号: 123\r\n位置: 2", text(com.mimero.smartkit.R.id.us_information));
        // The label shows the probe's name only once it has connected.
        await(() -> text(com.mimero.smartkit.R.id.wifilabel).equals("EX-32 AF0001"));
        assertTrue(view(com.mimero.smartkit.R.id.button_freeze).isEnabled());
        assertTrue(replies.isEmpty());
    }

    /** U1: a call while the Flutter activity is detached starts nothing and stays unanswered. */
    @Test
    public void startsNothingWhileDetached() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the engine detached there is no activity to start the screen from.
        main.getFlutterEngine().detachFromActivity();
        main.getFlutterEngine().getDartExecutor().dispatch("valderex_flutter_smart_ultrasound_method_channel",
                new MethodCall("jumpToNativeSmart", new HashMap<String, Object>()), replies::add);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(replies.isEmpty());
    }

    /** U2, U14: a connection reported before the hub has the probe's setting keeps the label; a setting without its task opens no popup. */
    @Test
    public void waitsForTheProbesSettingAndTask() {
        probe.stop();
        open(0);
        String label = text(com.mimero.smartkit.R.id.wifilabel);
        // The probe is stopped, so this posted connection has no probe setting behind it; the
        // label read just before must survive idling unchanged.
        DeviceHub.getInstance(null).postConnection(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, text(com.mimero.smartkit.R.id.wifilabel));

        // A result set by hand gives a setting with no task; tapping the label must open no popup,
        // so the screen's own window stays in front.
        DeviceHub.getInstance(null).currentResult = new Ex32Setting("EX-32 AF0001");
        view(com.mimero.smartkit.R.id.wifilabel).performClick();
        assertSame(screen.getWindow().getDecorView(), frontWindow());
    }

    /** U3, U4: the freeze button runs the probe, its frames fill the screen and the counter; again, it freezes. */
    @Test
    public void goesLiveWithFramesAndFreezes() {
        open(0);
        live();
        assertEquals("实时", text(com.mimero.smartkit.R.id.us_freeze_label));
        assertFalse(view(com.mimero.smartkit.R.id.us_rotate).isEnabled());
        freeze();
        assertEquals("冻结", text(com.mimero.smartkit.R.id.us_freeze_label));
        SmartFragment fragment = fragment();
        // After freezing, the counter reads frames/frames, meaning the last captured frame is the
        // one shown.
        int frames = fragment.images.size();
        assertEquals(frames + "/" + frames, text(com.mimero.smartkit.R.id.us_image_count));
        RawImage last = fragment.images.get(frames - 1).rawImage;
        // The probe's frame function rebuilds the bytes for a given index and gain, so the stored
        // raw data must match exactly.
        assertArrayEquals(UltrasoundProbe.frame(last.index, last.gain), last.rawData);
        assertTrue(((RecyclerView) view(com.mimero.smartkit.R.id.us_image_list_view)).getChildCount() > 0);
    }

    /** U5, U6: two frames picked while reviewing come back as two WEBP images, with no back-fat value. */
    @Test
    public void sendsTheTwoSelectedFrames() {
        open(0);
        live();
        freeze();
        // The first select marks the frame shown after freezing; tapping thumbnail 0 moves the
        // counter to 1/N, and the second select makes two, shown as (2) on the save button.
        view(com.mimero.smartkit.R.id.us_image_select).performClick();
        thumbnail(0).performClick();
        assertEquals("1/" + fragment().images.size(), text(com.mimero.smartkit.R.id.us_image_count));
        view(com.mimero.smartkit.R.id.us_image_select).performClick();
        assertEquals("确定(2)", text(com.mimero.smartkit.R.id.us_image_save));

        view(com.mimero.smartkit.R.id.us_image_save).performClick();

        // The reply is an Object[] whose element 1 is the JSON result string.
        JsonObject result = JsonParser.parseString((String) ((Object[]) replies.get(0))[1]).getAsJsonObject();
        JsonArray bitmaps = result.getAsJsonArray("bitmaps");
        assertEquals(2, bitmaps.size());
        for (int i = 0; i < 2; i++) {
            JsonArray bytes = bitmaps.get(i).getAsJsonArray();
            // Each bitmap is a JSON byte array; bytes 0 to 3 and 8 to 11 hold the RIFF and WEBP
            // markers of a WebP file.
            assertEquals("RIFF", ascii(bytes, 0));
            assertEquals("WEBP", ascii(bytes, 8));
        }
        // Mode 0 measures nothing, so backFat is -1 and reportPath is empty.
        assertEquals(-1f, result.get("backFat").getAsFloat(), 0);
        assertEquals("", result.get("reportPath").getAsString());
        assertTrue(screen.isFinishing());
    }

    /** U6: a fourth selection is refused with a toast. */
    @Test
    public void refusesAFourthSelection() {
        open(0);
        live();
        freeze();
        for (int i = 0; i < 4; i++) {
            // Each round shows thumbnail i and selects it; the fourth select is refused, so the
            // button stays at 3 and frame 3 stays unselected.
            thumbnail(i).performClick();
            view(com.mimero.smartkit.R.id.us_image_select).performClick();
        }
        assertEquals("确定(3)", text(com.mimero.smartkit.R.id.us_image_save));
        assertEquals("最多可选择3张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment().images.get(3).selected);
    }

    /** U10: a gain set before the probe connects reaches it as gain, not as a channel command. */
    @Test
    public void appliesTheStoredGainOnConnecting() {
        // The gain is stored statically before the screen exists; the probe must receive it as its
        // gain value, with no channel command recorded.
        SmartSetting.setGain(95);
        open(0);
        await(() -> probe.gain == 95);
        assertTrue(probe.commands.isEmpty());
    }

    /** U13: quitting answers "" and closes the screen; mode 1 opens without selection. */
    @Test
    public void quitAnswersEmpty() {
        open(1);
        // Mode 1 hides the select button entirely.
        assertEquals(View.GONE, view(com.mimero.smartkit.R.id.us_image_select).getVisibility());
        view(com.mimero.smartkit.R.id.us_fragment_quit).performClick();
        assertArrayEquals(new Object[]{"success", ""}, (Object[]) replies.get(0));
        assertTrue(screen.isFinishing());
    }

    /** U7, U9: in mode 1 a reviewed frame gets the 10 mm two-line mark; two steps down send 10.2 mm with the frozen frames' report. */
    @Test
    public void sendsTheBackFatMarkAndTheReport() throws Exception {
        open(1);
        live();
        freeze();
        File rawData = new File(screen.getExternalFilesDir(null), ".USData/rawData");
        // Freezing in mode 1 writes exactly one raw-data file under .USData/rawData in the app's
        // external files directory.
        await(() -> rawData.list() != null && rawData.list().length == 1);
        // the report's path reaches the screen's callback once the file is written
        await(() -> ShadowLog.getLogsForTag("TTTT").stream().anyMatch(log -> log.msg.startsWith("onDataReport")));
        // Two down steps move the mark from 10 mm to 10.2 mm, so each step is 0.1 mm.
        thumbnail(0).performClick();
        view(com.mimero.smartkit.R.id.measure_btn_down).performClick();
        view(com.mimero.smartkit.R.id.measure_btn_down).performClick();

        view(com.mimero.smartkit.R.id.us_image_save).performClick();

        JsonObject result = JsonParser.parseString((String) ((Object[]) replies.get(0))[1]).getAsJsonObject();
        assertEquals(10.2f, result.get("backFat").getAsFloat(), 0.01f);
        File report = new File(result.get("reportPath").getAsString());
        // The report path must be the single file written earlier, and that file must hold a JSON
        // object.
        assertEquals(rawData.listFiles()[0], report);
        assertTrue(JsonParser.parseString(new String(Files.readAllBytes(report.toPath()), "UTF-8")).isJsonObject());
    }

    /** U14: a channel picked in the settings popup reaches the probe as a channel command. */
    @Test
    public void sendsThePickedChannelToTheProbe() {
        open(0);
        await(() -> text(com.mimero.smartkit.R.id.wifilabel).equals("EX-32 AF0001"));
        view(com.mimero.smartkit.R.id.wifilabel).performClick();
        View popup = frontWindow();
        NumberPickerView picker = popup.findViewById(com.mimero.smartkit.R.id.wifi_wheelview);
        // Moving the picker one step changes the channel; displayed values are indexed from the
        // picker's minimum value.
        picker.setValue(picker.getValue() + 1);
        String picked = picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()];

        popup.findViewById(com.mimero.smartkit.R.id.setting_select).performClick();

        // The channel number is the text after the last space of the displayed entry, sent as the
        // word channel followed by that number.
        await(() -> probe.commands.contains("channel " + picked.substring(picked.lastIndexOf(' ') + 1)));
    }

    /** U15: an NT probe's advanced dialog refuses a wrong serial; the right one shows the modes; P2P reaches the probe. */
    @Test
    public void switchesAnNtProbeToP2p() throws Exception {
        probe.stop();
        // The second argument makes the probe report NT mode, which the await below requires
        // before the advanced dialog is used.
        probe = new UltrasoundProbe("EX-32 AF0001", true);
        probe.start();
        open(0);
        await(() -> text(com.mimero.smartkit.R.id.wifilabel).equals("EX-32 AF0001") && DeviceHub.getInstance(null).getTask().isNtMode());
        view(com.mimero.smartkit.R.id.wifilabel).performClick();
        frontWindow().findViewById(com.mimero.smartkit.R.id.setting_advanced).performClick();
        View dialog = frontWindow();
        TextView serial = dialog.findViewById(com.mimero.smartkit.R.id.advanced_setting_input);
        // A serial that does not match is refused with the error toast, and the mode choice stays
        // hidden; the lower-case right serial is then accepted, so case does not matter.
        serial.setText("EX320002");
        dialog.findViewById(com.mimero.smartkit.R.id.advanced_setting_sure).performClick();
        assertEquals(screen.getString(com.mimero.smartkit.R.string.sn_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(com.mimero.smartkit.R.id.wifi_mode_ly).getVisibility());

        serial.setText("ex320001");
        dialog.findViewById(com.mimero.smartkit.R.id.advanced_setting_sure).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(com.mimero.smartkit.R.id.wifi_mode_ly).getVisibility());
        assertTrue(((Checkable) dialog.findViewById(com.mimero.smartkit.R.id.radio_wifi)).isChecked());
        dialog.findViewById(com.mimero.smartkit.R.id.radio_p2p).performClick();

        // Choosing P2P must send wifi-mode 2 and bring up a new front window with the P2P
        // reconnect tip.
        await(() -> probe.commands.contains("wifi-mode 2"));
        assertEquals(screen.getString(com.mimero.smartkit.R.string.to_wifi_p2p_connect_probe),
                ((TextView) frontWindow().findViewById(com.mimero.smartkit.R.id.set_wifi_mode_tips_tv)).getText().toString());
    }

    /** U16: the exam picker lists the exams; choosing one applies its stored gain and zoom; with no probe, none. */
    @Test
    public void appliesTheChosenExamsPreset() {
        open(0);
        // The exam label shows the default exam once the probe's setting has arrived.
        await(() -> text(com.mimero.smartkit.R.id.tx_exam).equals("妊娠检测"));
        // Preset keys join EXAM_, the probe model and the exam name with _gain or _zoom; they are
        // stored before the pick that reads them.
        PreferenceStore.getInstance(null).putString("EXAM_EX-32_exam_backfat_gain", "95");
        PreferenceStore.getInstance(null).putString("EXAM_EX-32_exam_backfat_zoom", "1");
        view(com.mimero.smartkit.R.id.tx_exam).performClick();
        ListView exams = frontWindow().findViewById(com.mimero.smartkit.R.id.examinations_lv);
        assertEquals(2, exams.getCount());

        // Item 1 is the second exam; picking it applies the stored gain of 95 and zoom of 1 to the
        // probe.
        exams.performItemClick(null, 1, 1);

        await(() -> probe.gain == 95 && probe.zoom == 1);
        assertEquals("背膘测定", text(com.mimero.smartkit.R.id.tx_exam));

        // with the probe gone, a pick is refused
        probe.stop();
        // Waits until the hub drops the probe's result, so the next pick finds no connection and
        // is refused.
        await(() -> DeviceHub.getInstance(null).getCurrentResult() == null);
        view(com.mimero.smartkit.R.id.tx_exam).performClick();
        ((ListView) frontWindow().findViewById(com.mimero.smartkit.R.id.examinations_lv)).performItemClick(null, 0, 0);
        assertEquals(screen.getString(com.mimero.smartkit.R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    /** U17: SmartSetting.saveVideo redraws the frozen frames through the overlay viewer into an MP4 file. */
    @Test
    public void savesTheFramesAsAVideo() {
        open(0);
        live();
        // At least ten frames are captured before freezing so the video has content.
        await(() -> fragment().images.size() >= 10);
        freeze();

        SmartSetting.saveVideo();

        // The progress bar shows while encoding and hides once the MP4 file exists in the movies
        // directory.
        assertEquals(View.VISIBLE, view(com.mimero.smartkit.R.id.progress_bar).getVisibility());
        await(() -> view(com.mimero.smartkit.R.id.progress_bar).getVisibility() == View.GONE);
        File[] videos = screen.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4") && videos[0].length() > 1000);
    }

    /**
     * Sends the arguments the Flutter side would send, with only mode varied; the screen is built
     * from the intent recorded right after dispatch, so the start must happen within dispatch.
     */
    private void open(int mode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("mode", mode);
        args.put("code", "A1");
        args.put("earCode", "123");
        args.put("position", "2");
        args.put("orientation", "0");
        main.getFlutterEngine().getDartExecutor().dispatch("valderex_flutter_smart_ultrasound_method_channel",
                new MethodCall("jumpToNativeSmart", args), replies::add);
        Intent started = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(SmartActivity.class, started).setup().get();
    }

    /** Waits out the task's start-up countdown, then taps freeze until frames come. */
    private void live() {
        await(() -> DeviceHub.getInstance(null).getTask() != null);
        ScanController task = (ScanController) DeviceHub.getInstance(null).getTask();
        // Both waits are needed: checking only delay == 0 could pass before the countdown has
        // begun.
        await(() -> task.delay > 0);
        await(() -> task.delay == 0);
        view(com.mimero.smartkit.R.id.button_freeze).performClick();
        // At least six frames are needed by the tests, which use thumbnails up to position 3.
        await(() -> probe.running && fragment().images.size() >= 6);
    }

    private void freeze() {
        ScanController task = (ScanController) DeviceHub.getInstance(null).getTask();
        // As in live, the tap waits for delay to reach 0; afterwards the probe must have stopped
        // running.
        await(() -> task.delay == 0);
        view(com.mimero.smartkit.R.id.button_freeze).performClick();
        await(() -> text(com.mimero.smartkit.R.id.us_freeze_label).equals("冻结"));
        assertFalse(probe.running);
    }

    private static View frontWindow() {
        // The last window view is the most recently added, so popups and dialogs are found here.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    private SmartFragment fragment() {
        // The fragment sits in the app's own R.id.smart_flay container, not in the kit's
        // resources.
        return (SmartFragment) screen.getFragmentManager().findFragmentById(R.id.smart_flay);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View thumbnail(int position) {
        RecyclerView list = (RecyclerView) view(com.mimero.smartkit.R.id.us_image_list_view);
        // Scroll and idle first so a view holder exists for the position; off-screen positions
        // have none.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(com.mimero.smartkit.R.id.list_item_us_image);
    }

    private static String ascii(JsonArray bytes, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < from + 4; i++) {
            // Each JSON number is a byte value cast to a char, turning four bytes into a
            // four-letter marker.
            text.append((char) bytes.get(i).getAsInt());
        }
        return text.toString();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    private static void await(BooleanSupplier condition) {
        // The looper is idled before each check so posted UI work is visible, and the 20 ms sleep
        // lets work on other threads progress.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
