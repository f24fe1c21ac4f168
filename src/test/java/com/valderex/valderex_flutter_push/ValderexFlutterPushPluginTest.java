/*
 * Tests the push plugin through its method and event channels on a MainActivity built by
 * Robolectric. The plugin keeps companion state that outlives any one activity: a Dart-ready flag
 * and a cached notification open. Setup clears both so each test starts with Dart not ready.
 * Events from the event channel collect in the shared events list. call sends one method on the
 * method channel and returns whatever reply arrives before dispatch returns.
 */
package com.valderex.valderex_flutter_push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.aaid.HmsInstanceId;
import com.hyphenate.chat.EMClient;
import com.hyphenate.push.EMPushConfig;
import com.hyphenate.push.EMPushType;
import com.valderex.selrelia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValderexFlutterPushPluginTest {
    private final List<Object> events = new ArrayList<>();

    @Before
    public void dartNotReady() {
        ValderexFlutterPushPlugin.Companion.setDartIsReady(false);
        ValderexFlutterPushPlugin.Companion.setOpenNotificationCache(null);
    }

    /** The app as Dart sees it: listening to the push events, which land in events. */
    private DartExecutor dart(Intent launch) {
        // Each call builds a new activity with its own engine, but events is shared, so later
        // activities in the same test add to the same list.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class, launch).setup().get()
                .getFlutterEngine().getDartExecutor();
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        dart.dispatch("valderex_flutter_push/event", new MethodCall("listen", null), reply -> { });
        return dart;
    }

    private static Object call(DartExecutor dart, String method) {
        Object[] reply = new Object[1];
        // The reply is captured only if dispatch answers before returning; otherwise reply[0]
        // stays null, which is also how the unknown method below is checked.
        dart.dispatch("valderex_flutter_push", new MethodCall(method, null), r -> reply[0] = r);
        return reply[0];
    }

    /** H1: init, setPushListener and getHMSToken answer 1; the HMS token reaches the chat client. */
    @Test
    public void methodsAnswerAndTheHmsTokenIsSentOn() throws Exception {
        DartExecutor dart = dart(null);
        assertArrayEquals(new Object[]{"success", 1}, (Object[]) call(dart, "init"));
        assertArrayEquals(new Object[]{"success", 1}, (Object[]) call(dart, "setPushListener"));
        assertArrayEquals(new Object[]{"success", 1}, (Object[]) call(dart, "getHMSToken"));
        assertNull(call(dart, "other"));

        String token = HmsInstanceId.getInstance(RuntimeEnvironment.getApplication()).getToken(null, "HCM");
        // The token may reach the chat client later, so the loop polls up to 200 times with 50 ms
        // sleeps, about 10 s, before the final check.
        for (int i = 0; i < 200 && !token.equals(EMClient.getInstance().getHMSPushToken()); i++) {
            Thread.sleep(50);
        }
        assertEquals(token, EMClient.getInstance().getHMSPushToken());
        // These method calls alone must produce no push event.
        assertTrue(events.isEmpty());
    }

    /** H2 (OPPO, Huawei): the launch intent's f, t, m, g extras become an event, held until init. */
    @Test
    public void launchExtrasAreHeldUntilInit() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("f", "sender").putExtra("t", "title").putExtra("m", "text").putExtra("g", "ext");
        DartExecutor dart = dart(launch);
        assertTrue(events.isEmpty());

        // init marks Dart ready; idling the looper then flushes the extras held since launch as
        // one event carrying action openEMNotification.
        call(dart, "init");
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> expected = new HashMap<>();
        expected.put("f", "sender");
        expected.put("t", "title");
        expected.put("m", "text");
        expected.put("g", "ext");
        expected.put("action", "openEMNotification");
        assertEquals(List.of(expected), events);

        // once Dart is ready a launch goes straight to it; a launch without f is an ordinary start
        dart(new Intent().putExtra("f", "again"));
        // Without an f extra this start adds no event, so the count stays at 2.
        dart(new Intent().putExtra("t", "no sender"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertEquals("again", ((Map<?, ?>) events.get(1)).get("f"));
        assertNull(((Map<?, ?>) events.get(1)).get("m"));
    }

    /** Each vendor's push is used only on that vendor's phones. */
    @Test
    public void vendorPushOnlyOnItsOwnPhones() {
        ValderexPushListener listener = new ValderexPushListener();
        EMPushConfig config = new EMPushConfig();
        // The manufacturer string decides which push type is supported; each set switches the
        // phone for the checks that follow it.
        ShadowBuild.setManufacturer("Xiaomi");
        assertTrue(listener.isSupportPush(EMPushType.MIPUSH, config));
        assertFalse(listener.isSupportPush(EMPushType.HMSPUSH, config));
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(listener.isSupportPush(EMPushType.HMSPUSH, config));
        assertFalse(listener.isSupportPush(EMPushType.VIVOPUSH, config));
    }
}
