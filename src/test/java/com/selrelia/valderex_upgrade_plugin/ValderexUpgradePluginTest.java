package com.selrelia.valderex_upgrade_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.valderex.selrelia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ValderexUpgradePluginTest {

    /** N1: the install-sources settings open, and on return the plugin's own result reaches Dart after its 100 ms. */
    @Test
    public void canInstallOutsideApkReportsTheSettingsResultOnTheSharedEventChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> events = new ArrayList<>();
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        List<Object> replies = new ArrayList<>();
        dart.dispatch("com.event.flutter_yzapp_native/YZNativeFun", new MethodCall("listen", null), replies::add);

        dart.dispatch("valderex_upgrade_plugin", new MethodCall("canInstallOutsideApk", null), replies::add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        assertEquals(10088, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Map<String, Object> expected = new HashMap<>();
        expected.put("code", 10088);
        expected.put("result", true);
        assertEquals(List.of(expected), events);
        assertArrayEquals(new Object[]{"success", null}, (Object[]) replies.get(1));
    }
}
