/*
 * Tests the ear-tag plugin end to end through MainActivity's Flutter engine. Method calls go in on
 * METHODS, and events that the platform sends to Dart are gathered in events. Devices registered
 * with LfBleDevices play the BLE peers. Time on the main looper is advanced with pass, so scans,
 * connects and readings can finish. Each test resets the BlueManager singleton, grants location
 * and calls init and listen first. Helpers then filter events by code.
 */
package com.example.yingzi_flutter_lfeartag;

import static com.example.yingzi_flutter_lfeartag.bean.LFCallBackFlutterBean.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.widget.TextView;

import com.example.valderex_flutter_lfeartag.R;
import com.org.smartbluekit.BlueManager;
import com.valderex.selrelia.MainActivity;

import host.LfBleDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/** L1–L5 through the plugin's channels on MainActivity's engine, with the stand-in BLE devices. */
@RunWith(RobolectricTestRunner.class)
public class ValderexFlutterLfeartagPluginTest {
    /**
     * Channel for plugin method calls, whose replies arrive as ["success", value] arrays.
     */
    private static final String METHODS = "com.valderex.method/valderex_flutter_lfeartag";
    /**
     * Event channel; the listen call in setUp makes the plugin start sending events on it.
     */
    private static final String EVENTS = "com.valderex.event/valderex_flutter_lfeartag";
    /**
     * Compared as exact strings, so key order and spelling must match what the plugin writes.
     */
    private static final String LET = "{\"deviceName\":\"LET-1A01\",\"deviceMAC\":\"C0:4A:00:00:00:01\"}";
    private static final String BFM = "{\"deviceName\":\"BFM-1A02\",\"deviceMAC\":\"C0:4A:00:00:00:02\"}";

    /**
     * Kept so that one test can destroy the first screen.
     */
    private ActivityController<MainActivity> screen;
    /**
     * Reassigned when a test moves to a second activity's engine.
     */
    private DartExecutor dart;
    /**
     * Every event map sent to Dart, in arrival order; each map has "code" and "message" entries.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // BlueManager is a process-wide singleton; each test is a new app run
        Field instance = BlueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both location permissions are granted by default; some tests deny them afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two devices in range, whose names and MACs match LET and BFM.
        LfBleDevices.add("LET-1A01", "C0:4A:00:00:00:01");
        LfBleDevices.add("BFM-1A02", "C0:4A:00:00:00:02");
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        dart = screen.get().getFlutterEngine().getDartExecutor();
        // Takes element [1] of each message sent to Dart as the event map.
        dart.setDartReceiver((channel, message, reply) -> events.add((Map<?, ?>) ((Object[]) message)[1]));
        // init must come before listen and any other call.
        call("init", null);
        dart.dispatch(EVENTS, new MethodCall("listen", null), reply -> { });
    }

    /** L1 */
    @Test
    public void scanReportsTheDevicesInRange() {
        // scanDevices replies at once; the device list arrives later as an event.
        assertSuccess(null, call("scanDevices", null));
        pass(500);
        // The last list holds both registered devices in this order.
        assertEquals("[" + LET + "," + BFM + "]", last(STATE_DEVICE_LIST));
    }

    /** L2 */
    @Test
    public void connectsTheTappedDeviceAndReconnectsTheLastOne() {
        connect("LET-1A01", "C0:4A:00:00:00:01");
        // Exactly one connect-ok event, carrying the device's JSON.
        assertEquals(Arrays.asList(LET), messages(STATE_CONNECT_OK));
        assertSuccess(true, call("hasConnected", null));
        assertSuccess(LET, call("getCurConnectedDevice", null));

        // at once after the last scan: a new scan must still run
        call("disconnect", null);
        // hasConnected is already false without advancing the looper.
        assertSuccess(false, call("hasConnected", null));
        call("connectLastDevice", null);
        pass(500);
        // A second connect-ok for the same device shows that connectLastDevice reconnected it.
        assertEquals(Arrays.asList(LET, LET), messages(STATE_CONNECT_OK));
    }

    /** L3: the ear-tag reader's and the back-fat meter's readings. */
    @Test
    public void readingsArriveAsStateEarTagAndBackFatEvents() throws Exception {
        connect("LET-1A01", "C0:4A:00:00:00:01");
        // read keeps the device sending until an ear-tag event arrives.
        read("LET-1A01", "484-274877906943", STATE_EARTAG);
        // The device-state events arrive in this order.
        assertEquals(Arrays.asList("EARTAG_STATE_SCANNING", "EARTAG_STATE_YET"), messages(STATE_DEVICE_STATE));
        assertEquals("484-274877906943", last(STATE_EARTAG));

        connect("BFM-1A02", "C0:4A:00:00:00:02");
        // Connecting the second device reports the first one as lost.
        assertEquals(Arrays.asList(LET), messages(STATE_CONNECT_LOST));
        read("BFM-1A02", "12/5", STATE_BACKFAT);
        assertEquals("BACKFAT_STATE_CONFIRMED", last(STATE_DEVICE_STATE));
        assertEquals(Arrays.asList("12/5"), messages(STATE_BACKFAT));
    }

    /** L4 */
    @Test
    public void disconnectAndLostLinkAreReportedAndDestroyEndsTheSession() throws Exception {
        connect("BFM-1A02", "C0:4A:00:00:00:02");
        assertSuccess(null, call("disconnect", null));
        // The lost event is sent after the disconnect call, once the looper runs.
        pass(100);
        assertEquals(Arrays.asList(BFM), messages(STATE_CONNECT_LOST));

        connect("BFM-1A02", "C0:4A:00:00:00:02");
        // The device ends the link itself, and that is reported as lost too.
        LfBleDevices.find("BFM-1A02").drop();
        pass(100);
        assertEquals(Arrays.asList(BFM, BFM), messages(STATE_CONNECT_LOST));
        assertSuccess(false, call("hasConnected", null));

        // A further six seconds pass before the next connect.
        pass(6000);
        connect("BFM-1A02", "C0:4A:00:00:00:02");
        // Three connects in total: at the start of this test, after the disconnect and after the
        // drop.
        assertEquals(3, messages(STATE_CONNECT_OK).size());
        assertSuccess(null, call("destroy", null));
        // Cleared so that any event sent after destroy would show up.
        events.clear();
        LfBleDevices.find("BFM-1A02").read("12/5");
        pass(500);
        // No event reaches Dart after destroy, even though the device sent a reading.
        assertTrue(events.isEmpty());
    }

    /** L5 */
    @Test
    public void tipsDialogReportsItsButtonsAndFollowsTheTipsSetting() {
        Map<String, Object> args = new HashMap<>();
        args.put("content", "Bind 298-000000000256?");
        args.put("rightBtnText", "Bind");
        assertSuccess(null, call("showTipsDialog", args));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bind 298-000000000256?", ((TextView) dialog.findViewById(R.id.contentTv)).getText().toString());
        assertEquals("Bind", ((TextView) dialog.findViewById(R.id.right_btn)).getText().toString());

        // The right button sends a confirm event but leaves the dialog open.
        dialog.findViewById(R.id.right_btn).performClick();
        pass(10);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.left_btn).performClick();
        pass(10);
        assertFalse(dialog.isShowing());
        // Exactly one confirm and one cancel event, each with an empty message.
        assertEquals(2, events.size());
        assertEquals(Arrays.asList(""), messages(STATE_BTN_CONFIRM));
        assertEquals(Arrays.asList(""), messages(STATE_BTN_CANCEL));

        call("showTipsDialog", args);
        // cancelTipsDialog closes the dialog from code.
        call("cancelTipsDialog", null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Map<String, Object> off = new HashMap<>();
        off.put("btips", false);
        assertSuccess(null, call("setBTips", off));
        assertSuccess(false, call("getBTips", null));
        Dialog before = ShadowDialog.getLatestDialog();
        call("showTipsDialog", args);
        // With tips off, showTipsDialog opens no new dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        // The "test" method gives a fixed reply.
        assertSuccess("666", call("test", null));
    }

    /** A scan while connected lists the connected device, which no longer advertises, and every device found. */
    @Test
    public void scanWhileConnectedListsTheConnectedAndEveryFoundDevice() {
        connect("LET-1A01", "C0:4A:00:00:00:01");
        // Six seconds pass after connecting, then a scan must still list the connected device.
        pass(6000);
        call("scanDevices", null);
        pass(500);
        assertEquals("[" + LET + "," + BFM + "]", last(STATE_DEVICE_LIST));
    }

    /** L1: with approximate location only, the scan asks for precise location alone and lists the devices. */
    @Test
    public void withApproximateLocationOnlyTheScanListsTheDevices() {
        // Only fine location is denied; coarse is still granted from setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("scanDevices", null);
        pass(500);
        // Only the missing permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals("[" + LET + "," + BFM + "]", last(STATE_DEVICE_LIST));
    }

    /** L1: once the first screen has finished, a scan from the next one asks that one for location. */
    @Test
    public void aScanFromTheNextScreenAsksTheNextScreen() {
        // The first screen is fully destroyed before the second is built.
        screen.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Calls now go through the second screen's engine.
        dart = next.getFlutterEngine().getDartExecutor();
        call("init", null);
        call("scanDevices", null);
        // The request goes to the new activity, not the destroyed one.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(next).getLastRequestedPermission().requestedPermissions);
    }

    /** L2: a second tap before the first scan has listed anything connects the device once it is listed. */
    @Test
    public void aSecondTapBeforeTheFirstListConnects() {
        assertSuccess(null, call("connectDevice", connectArgs("LET-1A01", "C0:4A:00:00:00:01")));
        // The second tap comes before any device list and still replies success.
        assertSuccess(null, call("connectDevice", connectArgs("LET-1A01", "C0:4A:00:00:00:01")));
        pass(500);
        // Two taps give a single connection.
        assertEquals(Arrays.asList(LET), messages(STATE_CONNECT_OK));
    }

    /** L2: a tapped device not in range fails with its address, and is not connected when it comes later. */
    @Test
    public void aTappedDeviceOutOfRangeFailsAndIsForgotten() {
        connect("LET-1A09", "C0:4A:00:00:00:09");
        pass(9000);
        // The failure carries the tapped MAC with an empty name.
        assertEquals(Arrays.asList("{\"deviceName\":\"\",\"deviceMAC\":\"C0:4A:00:00:00:09\"}"), messages(STATE_CONNECT_FAIL));
        // The device appears only after the failure.
        LfBleDevices.add("LET-1A09", "C0:4A:00:00:00:09");
        call("scanDevices", null);
        pass(500);
        // A later scan does not connect the device tapped before.
        assertTrue(messages(STATE_CONNECT_OK).isEmpty());
    }

    /** L2: a link that fails before it is up is closed and reported, and the next tap connects anew. */
    @Test
    public void aFailedLinkIsClosedAndTheNextTapConnects() {
        // Fetches the adapter's device for this MAC so that its shadow can be driven.
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4A:00:00:00:01");
        call("connectDevice", connectArgs("LET-1A01", "C0:4A:00:00:00:01"));
        // Polls up to 50 times, 10 ms each, until the plugin has opened a GATT client.
        for (int i = 0; i < 50 && shadowOf(remote).getBluetoothGatts().isEmpty(); i++) {
            pass(10);
        }
        // The link drops before it has come up.
        shadowOf(remote).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        pass(500);
        // The plugin closed the failed GATT client.
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
        assertEquals(Arrays.asList(LET), messages(STATE_CONNECT_FAIL));

        connect("LET-1A01", "C0:4A:00:00:00:01");
        // The next tap connects normally.
        assertEquals(Arrays.asList(LET), messages(STATE_CONNECT_OK));
    }

    /**
     * Returns the reply only if the handler answers during dispatch; otherwise it returns null.
     * The array lets the lambda store the reply.
     */
    private Object[] call(String method, Object arguments) {
        Object[][] reply = new Object[1][];
        dart.dispatch(METHODS, new MethodCall(method, arguments), r -> reply[0] = (Object[]) r);
        return reply[0];
    }

    private static void assertSuccess(Object value, Object[] reply) {
        // A successful reply is the two-element array ["success", value].
        assertArrayEquals(new Object[]{"success", value}, reply);
    }

    private void connect(String name, String mac) {
        // Checks the immediate reply, then gives the connect 500 ms of looper time.
        assertSuccess(null, call("connectDevice", connectArgs(name, mac)));
        pass(500);
    }

    private static Map<String, Object> connectArgs(String name, String mac) {
        Map<String, Object> args = new HashMap<>();
        args.put("deviceName", name);
        // The argument key is "deviceMac", unlike the "deviceMAC" key in event JSON.
        args.put("deviceMac", mac);
        return args;
    }

    /** The device sends its reading once the app has enabled its notifications (on a thread of its own). */
    private void read(String name, String value, int code) throws InterruptedException {
        // Up to 250 rounds. Each round sleeps 20 ms of real time so the device's own thread can
        // run, sends the value, then runs 10 ms of looper time. It stops at the first event with
        // the given code.
        for (int i = 0; i < 250 && messages(code).isEmpty(); i++) {
            Thread.sleep(20);
            LfBleDevices.find(name).read(value);
            pass(10);
        }
    }

    private static void pass(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Object> messages(int code) {
        List<Object> messages = new ArrayList<>();
        for (Map<?, ?> event : events) {
            // Codes are compared with equals, so the int argument is boxed to an Integer before
            // matching.
            if (event.get("code").equals(code)) {
                messages.add(event.get("message"));
            }
        }
        return messages;
    }

    private Object last(int code) {
        List<Object> messages = messages(code);
        // Throws IndexOutOfBoundsException when no event has this code.
        return messages.get(messages.size() - 1);
    }
}
