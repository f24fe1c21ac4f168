/*
 * Tests that asking the plugin for `canInstallOutsideApk` opens the system's unknown-app-sources
 * settings for a result, and that once the result arrives and the main looper has advanced 100 ms,
 * a map of code and result is sent to Dart on the event channel. The first test goes through the
 * engine of a real MainActivity. The second detaches and reattaches a plugin, as a configuration
 * change does, onto a bare Activity through a hand-built binding that collects result listeners,
 * and then delivers the result to them itself. Both tests record the element at index 1 of each
 * message sent to Dart, and send "listen" before the method call.
 */
package com.selrelia.valderex_upgrade_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.valderex.selrelia.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
public class ValderexUpgradePluginTest {

    @After
    public void installPermissionBack() {
        // The tests grant the install permission partway through, so clearing it here makes the
        // next test start without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * N1: the install-sources settings open; the user grants there and leaves with back (RESULT_CANCELED), and
     * the plugin's own result, true, reaches Dart after its 100 ms.
     */
    @Test
    public void canInstallOutsideApkReportsTheSettingsResultOnTheSharedEventChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> events = new ArrayList<>();
        // Every message the engine sends to Dart lands here; it is cast to an Object array, and
        // only its element at index 1 is kept, which is what the event assertion compares.
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        List<Object> replies = new ArrayList<>();
        // Listening first gives the event stream a subscriber; its reply becomes replies[0], so
        // the method call's reply is replies.get(1).
        dart.dispatch("com.event.flutter_yzapp_native/YZNativeFun", new MethodCall("listen", null), replies::add);

        dart.dispatch("valderex_upgrade_plugin", new MethodCall("canInstallOutsideApk", null), replies::add);
        // The call does not answer with the permission directly; it starts the settings screen for
        // a result, which is captured here with its request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        assertEquals(10088, started.requestCode);
        // The permission is granted before the result is delivered, so the check made after the
        // settings close reads true.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The event is only posted 100 ms after the result, so the clock must be advanced that far
        // for it to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Map<String, Object> expected = new HashMap<>();
        expected.put("code", 10088);
        expected.put("result", true);
        // Exactly one event is expected: the request code 10088 paired with result true.
        assertEquals(List.of(expected), events);
        // The method call's own reply decodes as the pair {"success", null}.
        assertArrayEquals(new Object[]{"success", null}, (Object[]) replies.get(1));
    }

    /** N1 after a configuration change: the recreated activity opens the settings and their result reaches Dart. */
    @Test
    public void canInstallOutsideApkWorksFromTheRecreatedActivity() {
        // The call is dispatched through this engine, while the recreated activity belongs to the
        // plugin object made below; the test expects the settings to open on that recreated
        // activity.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine()
                .getDartExecutor();
        List<Object> events = new ArrayList<>();
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        dart.dispatch("com.event.flutter_yzapp_native/YZNativeFun", new MethodCall("listen", null), reply -> { });
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        ValderexUpgradePlugin plugin = new ValderexUpgradePlugin();
        // Detach then reattach is the order the embedding uses around a configuration change.
        plugin.onDetachedFromActivityForConfigChanges();
        // Only the activity and the three listener registrations are supplied; result listeners
        // are kept so the test can play the part of the activity.
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding() {
            public Activity getActivity() {
                return recreated;
            }

            public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                listeners.add(listener);
            }

            public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
            }

            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            }
        });

        dart.dispatch("valderex_upgrade_plugin", new MethodCall("canInstallOutsideApk", null), reply -> { });
        ShadowActivity.IntentForResult started = shadowOf(recreated).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        shadowOf(recreated.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result is handed to every registered listener with the request code the started
        // intent carried, as the activity would do.
        for (PluginRegistry.ActivityResultListener listener : listeners) {
            listener.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(List.of(Map.of("code", 10088, "result", true)), events);
    }
}
