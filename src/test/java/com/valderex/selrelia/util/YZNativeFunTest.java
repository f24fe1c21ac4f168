/*
 * Drives the app's native method channel the way Dart would, through the DartExecutor of a
 * MainActivity built by Robolectric, and checks the foreground service start and the
 * install-permission flow. Setup registers a Dart receiver that keeps element 1 of each outgoing
 * message in events. It then sends listen on the event channel so native code has a sink to post
 * to. Permission answers arrive there as maps with code 10088 and a boolean result.
 */
package com.valderex.selrelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valderex.selrelia.MainActivity;
import com.valderex.selrelia.foreground_service.ForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class YZNativeFunTest {
    /**
     * Method channel name; the event channel used in setup differs only in its prefix.
     */
    private static final String METHODS = "com.method.flutter_yzapp_native/YZNativeFun";
    private final List<Object> events = new ArrayList<>();
    private Context app;
    private DartExecutor dart;
    private MainActivity main;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        // Keeps element 1 of each outgoing message array; the assertions compare these elements
        // with the code and result maps.
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        // Without this listen call the event channel has no sink, and events sent from native code
        // would not reach the events list.
        dart.dispatch("com.event.flutter_yzapp_native/YZNativeFun", new MethodCall("listen", null), r -> { });
    }

    @After
    public void installPermissionBack() {
        // Resets the install flag to false so each test starts from the denied state.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** N2: startCustomForegroundService runs ForegroundService, which shows its silent notification. */
    @Test
    public void startCustomForegroundServiceRunsForegroundServiceWithItsNotification() {
        dart.dispatch(METHODS, new MethodCall("startCustomForegroundService", null), r -> { });
        // The shadow only records the start request; the service is then built and started by hand
        // so its notification can be inspected.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(10, shadow.getLastForegroundNotificationId());
        assertEquals("yzfpfservice", notification.getChannelId());
        assertEquals("未来猪场Pro", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("yzfpfservice").getImportance());
    }

    /** Already running in the foreground: the service is not started again. */
    @Test
    public void startCustomForegroundServiceSkipsARunningForegroundService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ForegroundService.class);
        running.foreground = true;
        // With the service listed as running in the foreground, the call must start nothing yet
        // still reply exactly once.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        List<Object> replies = new ArrayList<>();

        dart.dispatch(METHODS, new MethodCall("startCustomForegroundService", null), replies::add);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, replies.size());
    }

    /** Install permission already held: no settings screen, true reaches Dart at once; sendEventData carries a string. */
    @Test
    public void grantedInstallPermissionAndSendEventDataReachDart() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        dart.dispatch(METHODS, new MethodCall("canInstallOutsideApk", null), r -> { });
        // Idling the main looper lets posted work deliver the permission answer to the event sink
        // before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        YZNativeFun.getInstance().sendEventData(7, "data");

        // Order is fixed: the permission answer first, then the sendEventData payload, each
        // wrapped as a code and result map.
        assertEquals(Map.of("code", 10088, "result", true), events.get(0));
        assertEquals(Map.of("code", 7, "result", "data"), events.get(1));
        assertEquals(2, events.size());
    }

    /**
     * Install permission granted in the settings, which are left with back (RESULT_CANCELED): Dart is told
     * true, after the app's 2000 ms (the upgrade plugin, on the same event channel, tells it too).
     */
    @Test
    public void installPermissionGrantedInTheSettingsIsReportedOnBack() {
        dart.dispatch(METHODS, new MethodCall("canInstallOutsideApk", null), r -> { });
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        // The flag is set after the settings screen was launched, as if the user granted access
        // there before coming back.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Both reports are expected, so the looper must run through the whole delay before events
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(List.of(Map.of("code", 10088, "result", true), Map.of("code", 10088, "result", true)), events);
    }
}
