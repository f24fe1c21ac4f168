/*
 * Drives the weighing plugin through the Flutter engine of a Robolectric MainActivity, sending
 * method calls on one channel and recording what the plugin sends back on the event channel. setUp
 * calls ScaleDevice.powerOn before building the activity, installs a Dart receiver that keeps the
 * payload of each event, subscribes with "listen", then calls initBluetooth, so every test starts
 * subscribed and initialised. Time moves only through idle, which runs the main looper's delayed
 * work; the tests then read the recorded events through codes and lastMessage. connect runs the
 * connect sequence and clears the events so later assertions see only what follows it.
 */
package com.valderex.valderex_flutter_weighter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.valderex.selrelia.MainActivity;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.bean.CallBackFlutterBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.ScaleDevice;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ValderexFlutterWeighterPluginTest {
    private static final String METHODS = "com.valderex.method/valderex_flutter_weighter";
    private static final String EVENTS = "com.valderex.event/valderex_flutter_weighter";

    private DartExecutor dart;
    /**
     * Payloads in arrival order, mostly maps with "code" and "message", though the timer's ticks
     * are JSON strings; connect clears it.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        ScaleDevice.powerOn();
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Called for every message the plugin sends toward Dart; other channels are ignored, and
        // an event arrives as a two-element array whose element 1 is the payload, like the
        // ["success", value] replies.
        dart.setDartReceiver((channel, message, reply) -> {
            if (EVENTS.equals(channel)) {
                events.add(((Object[]) message)[1]);
            }
        });
        dart.dispatch(EVENTS, new MethodCall("listen", null), reply -> {
        });
        call("initBluetooth", null);
    }

    /**
     * A lambda can only write into an effectively final holder, hence the one-slot array; the
     * result is whatever arrived during dispatch, so it is null if the plugin had not answered by
     * then.
     */
    private Object[] call(String method, Object arguments) {
        Object[][] reply = new Object[1][];
        dart.dispatch(METHODS, new MethodCall(method, arguments), r -> reply[0] = (Object[]) r);
        return reply[0];
    }

    /**
     * Named arguments travel as a one-entry map, e.g. {"millis": 2000}.
     */
    private Object[] call(String method, String key, Object value) {
        return call(method, Collections.singletonMap(key, value));
    }

    /**
     * Advances the paused looper clock by millis and runs each task due by then; idle(0) runs only
     * tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Object event : events) {
            // Throws ClassCastException on a payload that is not a map, such as a timer tick.
            codes.add(((Map<?, ?>) event).get("code"));
        }
        return codes;
    }

    private Object lastMessage() {
        // Throws IndexOutOfBoundsException when no event has arrived.
        return ((Map<?, ?>) events.get(events.size() - 1)).get("message");
    }

    private void connect() {
        call("connectDevice", "macAddress", ScaleDevice.ADDRESS);
        // 2000 ms covers the sequence traced in connectReportsConnectingConnectedThenWeighing:
        // connecting at once, connected by 400 ms, weighing 1500 ms after that, at about 1900 ms.
        idle(2000);
        events.clear();
    }

    /** W1: a search lists the scale as it is found and once more at its end; a repeat within 6 s resends the list. */
    @Test
    public void searchListsTheScaleAndARepeatResendsTheList() {
        assertArrayEquals(new Object[]{"success", null}, call("searchDevices", "millis", 2000));
        // 300 ms is inside the 2000 ms search, so only the event for the scale as found is
        // present.
        idle(300);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_SEARCH_DEVICES), codes());
        String list = "[{\"name\":\"BLE-SCALE-01\",\"macAddress\":\"5A:CA:1E:00:00:01\",\"rssi\":-60}]";
        assertEquals(list, lastMessage());
        // Now 2300 ms in, past the 2000 ms search, so the end-of-search event repeats the same
        // list.
        idle(2000);
        assertEquals(2, events.size());
        assertEquals(list, lastMessage());

        // At 2300 ms this is within 6 s of the first search, so the list comes again at once and
        // no scan is left running.
        call("searchDevices", "millis", 2000);
        idle(0);
        assertEquals(3, events.size());
        assertEquals(list, lastMessage());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    /** W1: with Bluetooth off a search answers at once with an empty list. */
    @Test
    public void withBluetoothOffASearchListsNothing() {
        // Scanning is made unavailable as well as the adapter disabled, so neither path lets the
        // search scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call("searchDevices", "millis", 2000);
        idle(0);
        assertEquals("[]", lastMessage());
    }

    /** W2: connecting, then connected, then weighing 1.5 s later. */
    @Test
    public void connectReportsConnectingConnectedThenWeighing() {
        call("connectDevice", "macAddress", ScaleDevice.ADDRESS);
        idle(0);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_CONNECTING), codes());
        idle(400);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_CONNECTING, CallBackFlutterBean.STATE_CONNECT_OK), codes());
        idle(1500);
        // Index 2 because the connecting and connected events come first.
        assertEquals(CallBackFlutterBean.STATE_WEIGHTING, codes().get(2));
        assertArrayEquals(new Object[]{"success", true}, call("hasConnected", null));
    }

    /** W2: an address that is no MAC address shows a toast after "connecting". */
    @Test
    public void aBadAddressShowsAToast() {
        call("connectDevice", "macAddress", "scale");
        idle(0);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_CONNECTING), codes());
        assertEquals("native层连接蓝牙失败", ShadowToast.getTextOfLatestToast());
    }

    /** W3: a reading from the scale arrives as a message event. */
    @Test
    public void aReadingArrivesAsAMessage() {
        connect();
        ScaleDevice.send("52.30 kg");
        idle(0);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_MESSAGE), codes());
        assertEquals("52.30 kg", lastMessage());
    }

    /** W4: text and hex writes reach the scale; bad hex is an error and writes nothing. */
    @Test
    public void writesReachTheScale() {
        connect();
        call("writeData", "content", "TARE");
        idle(0);
        // The hex text is read byte by byte, with spaces between bytes and either letter case,
        // giving 0x0A 0x1B 0xFF.
        call("write16Data", "content", "0a 1B ff");
        assertArrayEquals("TARE".getBytes(StandardCharsets.UTF_8), ScaleDevice.RECEIVED.get(0));
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, ScaleDevice.RECEIVED.get(1));

        // "zz" is not hex, so the reply is an error and RECEIVED keeps its two entries.
        assertEquals("error", call("write16Data", "content", "zz")[0]);
        assertEquals(2, ScaleDevice.RECEIVED.size());
    }

    /** W5: the address, a second connect only changing it, disconnect and destroy. */
    @Test
    public void addressDisconnectAndDestroy() {
        connect();
        assertArrayEquals(new Object[]{"success", ScaleDevice.ADDRESS}, call("getMacAddress", null));
        // While connected, a new address brings no connecting or connected event, only weighing,
        // and getMacAddress then reports it.
        call("connectDevice", "macAddress", "5A:CA:1E:00:00:02");
        idle(0);
        assertEquals(Arrays.asList(CallBackFlutterBean.STATE_WEIGHTING), codes());
        assertArrayEquals(new Object[]{"success", "5A:CA:1E:00:00:02"}, call("getMacAddress", null));

        call("disconnect", null);
        idle(0);
        // Index 1 because the weighing event from the second connect is at index 0.
        assertEquals(CallBackFlutterBean.STATE_CONNECT_FAIL, codes().get(1));
        assertArrayEquals(new Object[]{"success", false}, call("hasConnected", null));
        assertArrayEquals(new Object[]{"success", null}, call("onDestroy", null));
    }

    /** W6: the timer sends a JSON string each second until it is stopped. */
    @Test
    public void timerTicksUntilStopped() {
        assertArrayEquals(new Object[]{"success", "startTimer ok >> "}, call("startTimer", null));
        idle(2000);
        // Ticks at 1 s and 2 s, each a JSON string whose code and message count up from 1, which
        // is why events is compared whole instead of through codes.
        assertEquals(Arrays.asList("{\"code\":1,\"message\":\"1\"}", "{\"code\":2,\"message\":\"2\"}"), events);
        assertArrayEquals(new Object[]{"success", "stopTimer ok >> "}, call("stopTimer", null));
        idle(3000);
        // Three more seconds bring no tick once stopped.
        assertEquals(2, events.size());
    }

    /** W6 with W1: stopping the timer leaves a search's 6 s window to end, so a later search scans again. */
    @Test
    public void aSearchAfterStopTimerAndTheWindowScansAgain() {
        call("searchDevices", "millis", 2000);
        call("stopTimer", null);
        // The first search at 0 ms opens the window and 6000 ms passes with the timer stopped, so
        // this search finds an active scan, unlike the resend in
        // searchListsTheScaleAndARepeatResendsTheList.
        idle(6000);
        call("searchDevices", "millis", 2000);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
