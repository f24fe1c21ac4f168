/*
 * Feeds DingTalk result intents to DDShareActivity classes and checks the events that reach Dart.
 * Setup starts MainActivity, records the second element of each Dart message, subscribes to the
 * event channel, and registers an app id, which the activity needs before it handles a result.
 * Each result intent carries a response type, an error code and an error text. Type 100 produces a
 * login event of type 1, type 1 a share event of type 2, and each event carries a JSON message.
 */
package com.valderex.selrelia.ddshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.yingzi_flutter_ddlogin.YingziFlutterDdloginPlugin;
import com.valderex.selrelia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class DDShareActivityTest {
    private final List<Object> events = new ArrayList<>();
    private DartExecutor dart;

    @Before
    public void startAppAndListen() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // The event payload is the second element of each message array.
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        dart.dispatch("com.valderex.event/yingzi_flutter_ddlogin", new MethodCall("listen", null), r -> { });
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "dingoa1");
        // registerApp stores the app id; noAppIdNoEvent undoes this by clearing
        // YingziFlutterDdloginPlugin.APP_ID.
        dart.dispatch("com.valderex.method/yingzi_flutter_ddlogin", new MethodCall("registerApp", args), r -> { });
    }

    /** The result intent the DingTalk app sends (the SDK stand-in's extras). */
    private static Intent result(int type, int errCode, String errStr) {
        return new Intent().putExtra("_dd_resp_type", type).putExtra("_dd_errcode", errCode).putExtra("_dd_errstr", errStr);
    }

    private Activity deliver(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling lets the activity's posted event reach Dart before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** N4: a granted DingTalk login reaches Dart as a login event with the auth code, and the activity closes. */
    @Test
    public void loginResultArrivesAsLoginEvent() {
        Activity activity = deliver(DDShareActivity.class,
                result(100, 0, null).putExtra("_dd_auth_code", "code1").putExtra("_dd_auth_state", "s1"));

        // The code and state are copied into the message, and a null error text becomes an empty
        // errMsg.
        assertEquals(List.of(Map.of("type", 1,
                "message", "{\"errCode\":0,\"errMsg\":\"\",\"state\":\"s1\",\"authCode\":\"code1\"}")), events);
        assertTrue(activity.isFinishing());
    }

    /** A failed login carries DingTalk's error text and no code; a cancelled one neither. */
    @Test
    public void failedAndCancelledLoginsCarryNoCode() {
        // Code -1 keeps DingTalk's text, but authCode is empty despite the "x" extra, and no state
        // key is written.
        deliver(DDShareActivity.class, result(100, -1, "denied").putExtra("_dd_auth_code", "x"));
        // Code -2 drops the error text as well: errMsg is empty although "cancel" was sent.
        deliver(DDShareActivity.class, result(100, -2, "cancel").putExtra("_dd_auth_code", "x"));

        assertEquals(List.of(Map.of("type", 1, "message", "{\"errCode\":-1,\"errMsg\":\"denied\",\"authCode\":\"\"}"),
                Map.of("type", 1, "message", "{\"errCode\":-2,\"errMsg\":\"\",\"authCode\":\"\"}")), events);
    }

    /** A share result: this app's copy sends empty state and code, the other flavours' copies leave them out. */
    @Test
    public void shareResultArrivesAsShareEvent() {
        deliver(DDShareActivity.class, result(1, -3, "failed"));
        deliver(com.valderex.yzapp.ddshare.DDShareActivity.class, result(1, 0, null));
        deliver(com.valderex.daduhebreeding.ddshare.DDShareActivity.class, result(1, 0, null));

        // This app's copy writes state and authCode as empty strings even for a share.
        assertEquals(Map.of("type", 2,
                "message", "{\"errCode\":-3,\"errMsg\":\"failed\",\"state\":\"\",\"authCode\":\"\"}"), events.get(0));
        assertEquals(Map.of("type", 2, "message", "{\"errCode\":0,\"errMsg\":\"\"}"), events.get(1));
        // Both other flavours' copies produce the same event.
        assertEquals(events.get(1), events.get(2));
    }

    /** With no app id registered the result is not handled: no event, and the activity stays. */
    @Test
    public void noAppIdNoEvent() {
        // Cleared after setup has registered the id, so this test alone runs without one.
        YingziFlutterDdloginPlugin.APP_ID = null;

        Activity activity = deliver(DDShareActivity.class, result(100, 0, null).putExtra("_dd_auth_code", "c"));

        assertTrue(events.isEmpty());
        // The unhandled result leaves the activity open.
        assertFalse(activity.isFinishing());
    }
}
