/*
 * Checks how push clicks from the Xiaomi and vivo receivers, and a new Huawei token, reach the
 * app. Before each test the plugin's static ready flag and click cache are reset, MainActivity is
 * started, the Flutter engine's Dart side is replaced by a receiver that records each message's
 * payload map, and the event channel is subscribed with "listen". Clicks arrive as broadcasts
 * addressed to the app's own package. The plugin holds a click while Dart is not ready and
 * delivers it once "init" is dispatched; after that, clicks go straight through.
 */
package com.valderex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.huawei.hms.push.HmsMessageService;
import com.hyphenate.chat.EMClient;
import com.hyphenate.push.platform.mi.EMMiMsgReceiver;
import com.hyphenate.push.platform.vivo.EMVivoMsgReceiver;
import com.valderex.selrelia.MainActivity;
import com.valderex.valderex_flutter_push.ValderexFlutterPushPlugin;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<?, ?>> events = new ArrayList<>();
    private DartExecutor dart;

    @Before
    public void appListening() {
        // Both values live in static companion state, so they must be reset or a click held in one
        // test would arrive in the next.
        ValderexFlutterPushPlugin.Companion.setDartIsReady(false);
        ValderexFlutterPushPlugin.Companion.setOpenNotificationCache(null);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Each event message arrives as an array whose second element is the payload map that the
        // assertions read.
        dart.setDartReceiver((channel, message, reply) -> events.add((Map<?, ?>) ((Object[]) message)[1]));
        // Subscribing to the event channel gives the plugin a sink; without it there is nowhere to
        // send events.
        dart.dispatch("valderex_flutter_push/event", new MethodCall("listen", null), reply -> { });
    }

    private void init() {
        dart.dispatch("valderex_flutter_push", new MethodCall("init", null), reply -> { });
        // Idling lets work posted to the main thread run, so held events are delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // Setting the package makes the broadcast explicit, so it reaches the receivers declared
        // in this app's manifest.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void xiaomiClick(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotified(true);
        broadcast(new Intent(EMMiMsgReceiver.ACTION_RECEIVE_MESSAGE).putExtra(EMMiMsgReceiver.EXTRA_MESSAGE, message));
    }

    private void vivoClick(Map<String, String> params) {
        UPSNotificationMessage message = new UPSNotificationMessage();
        message.setParams(params);
        broadcast(new Intent(EMVivoMsgReceiver.ACTION_RECEIVE).putExtra(EMVivoMsgReceiver.EXTRA_MESSAGE, message));
    }

    /** H2 (Xiaomi): a click's JSON content becomes an event, held until init, missing keys as ""; bad JSON is dropped. */
    @Test
    public void xiaomiClickIsHeldUntilInit() {
        xiaomiClick("{\"f\":\"sender\",\"t\":\"title\",\"m\":\"text\"}");
        // Nothing arrives before init: the click is only held.
        assertTrue(events.isEmpty());
        init();
        assertEquals(1, events.size());
        assertEquals("sender", events.get(0).get("f"));
        assertEquals("text", events.get(0).get("m"));
        // A key missing from the Xiaomi JSON arrives as an empty string.
        assertEquals("", events.get(0).get("g"));
        assertEquals("openEMNotification", events.get(0).get("action"));

        // Malformed JSON adds no event, so only the following click adds one, bringing the total
        // to 2.
        xiaomiClick("not json");
        xiaomiClick("{\"f\":\"next\"}");
        assertEquals(2, events.size());
        assertEquals("next", events.get(1).get("f"));
    }

    /** H2 (vivo): before init a click is held and the app launched; after init it goes straight to Dart. */
    @Test
    public void vivoClickIsHeldAndLaunchesTheAppUntilInit() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "sender");
        params.put("g", "ext");
        vivoClick(params);
        assertTrue(events.isEmpty());
        // Before init, a vivo click also launches MainActivity; starting an activity from outside
        // an activity needs FLAG_ACTIVITY_NEW_TASK, checked below.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        init();
        assertEquals("sender", events.get(0).get("f"));
        assertEquals("ext", events.get(0).get("g"));
        // Unlike the Xiaomi path, a key missing from vivo's params stays absent and reads as null.
        assertNull(events.get(0).get("t"));

        params.put("f", "next");
        vivoClick(params);
        assertEquals("next", events.get(1).get("f"));
        // Once Dart is ready, no further launch is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** H3: HMS Core's new token reaches the app's push service (by its manifest action) and is sent on. */
    @Test
    public void newHuaweiTokenIsSentOn() {
        Intent intent = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName())
                .putExtra(HmsMessageService.EXTRA_TOKEN, "token-1");
        // Resolving by the HMS action proves the manifest routes that action to HWPushService.
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        assertEquals(HWPushService.class.getName(), service.serviceInfo.name);

        // Starting the service with the token intent must store the token in the chat client,
        // where the next line reads it.
        Robolectric.buildService(HWPushService.class, intent).create().startCommand(0, 1);
        assertEquals("token-1", EMClient.getInstance().getHMSPushToken());
    }
}
