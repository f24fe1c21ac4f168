/*
 * Exercises the payment plugin's Flutter method channel inside a Robolectric MainActivity. Methods
 * are called by name through the Dart executor, and each reply is captured as an Object array of
 * status and value. A local PayServer holding one order, A1, answers the cashier URL that
 * gotoWxPay hands to PayActivity. PayStandIns records calls made to WeChat and lets a test mark
 * WeChat as installed. Each test starts with registerWxApi done and the recorded calls cleared,
 * and the server is stopped after each test.
 */
package valderex.com.valderex_flutter_uppay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tellevik.upbc.cashier.TellevikEnv;
import com.tellevik.upbc.cashier.TellevikPayConfig;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.valderex.selrelia.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import host.PayStandIns;
import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;
import io.flutter.plugin.common.MethodCall;
import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ValderexFlutterUppayPluginTest {
    /**
     * The order data the pay server is built from, written with single quotes and unquoted keys.
     * Only A1 exists, so B9 is unknown, and miniUser gh_test shows up later in the launch
     * arguments.
     */
    private static final String ORDERS = "{miniUser:'gh_test', appScheme:'test', orders:[{orderNo:'A1', trxCurr:'CNY',"
            + " quickAmt:'1.00', merPayTypeDtl:[{merPayType:'WX', seq:1}]}]}";

    private ActivityController<MainActivity> main;
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Port 0 lets the server take a free port, which url() reads back through server.port().
        server = new PayServer(0, new StringReader(ORDERS));
        // WECHAT_ASKED is static, so it is cleared here to keep calls from earlier tests out of
        // the assertions.
        PayStandIns.WECHAT_ASKED.clear();
        call("registerWxApi", map("appId", "wx0123456789abcdef"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object[] call(String method, Object arguments) {
        // The one-slot array lets the callback store the reply, which is read straight after
        // dispatch. A call that has not replied by then, such as gotoWxPay once it has started
        // PayActivity, returns null.
        Object[][] reply = new Object[1][];
        main.get().getFlutterEngine().getDartExecutor().dispatch("valderex_flutter_uppay",
                new MethodCall(method, arguments), r -> reply[0] = (Object[]) r);
        return reply[0];
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private String url(String orderNo) {
        return "http://127.0.0.1:" + server.port() + "/cashier?orderNo=" + orderNo;
    }

    /** Starts the PayActivity that gotoWxPay asked for and lets it talk to the pay server. */
    private Activity payActivity() throws InterruptedException {
        // The next activity MainActivity started must be PayActivity, and its intent is reused to
        // build and set it up.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(PayActivity.class, started).setup().get();
        // Waits until the pay screen is finishing, so the assertions run after its work is done.
        PayStandIns.idleUntil(pay::isFinishing);
        return pay;
    }

    /** Y1: registerWxApi, setSDKEnv, isWeChatInstalled. */
    @Test
    public void registersTheWeChatApiSetsTheEnvAndTellsWhetherWeChatIsInstalled() {
        // The answer changes from false to true within one test once WeChat is marked installed.
        assertArrayEquals(new Object[]{"success", false}, call("isWeChatInstalled", null));
        PayStandIns.installWeChat();
        assertArrayEquals(new Object[]{"success", true}, call("isWeChatInstalled", null));

        assertArrayEquals(new Object[]{"success", true}, call("setSDKEnv", map("isTest", true)));
        // isTest true selects TEST, and a null isTest falls back to PRO.
        assertEquals(TellevikEnv.TEST, TellevikPayConfig.builder().getEnv());
        call("setSDKEnv", map("isTest", null));
        assertEquals(TellevikEnv.PRO, TellevikPayConfig.builder().getEnv());
    }

    /** Y2 without WeChat: a FAILURE reply, no pay screen. */
    @Test
    public void payWithoutWeChatFailsAtOnce() {
        // Without WeChat, gotoWxPay replies at once with a FAILURE map in the second slot and
        // starts no activity.
        Object[] reply = call("gotoWxPay", url("A1"));

        assertEquals("FAILURE", ((Map<?, ?>) reply[1]).get("payResult"));
        assertEquals("请先安装微信", ((Map<?, ?>) reply[1]).get("message"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Y2: PayActivity submits the order to the pay server, then opens the mini-program in WeChat. */
    @Test
    public void payOpensTheMiniProgramWithTheServersLaunchData() throws Exception {
        PayStandIns.installWeChat();
        call("setSDKEnv", map("isTest", true));

        // With WeChat installed, gotoWxPay gives no immediate reply, because its result comes
        // later from PayActivity.
        assertNull(call("gotoWxPay", url("A1")));
        payActivity();

        // The recorded launch holds the app ID given to registerWxApi, miniUser from the server's
        // order data, and a path carrying the order number and the TEST environment set above.
        assertArrayEquals(new String[]{"launchWXMiniprogram", "wx0123456789abcdef", "gh_test",
                "pages/pay/index?orderNo=A1&env=TEST", "0", ""}, PayStandIns.WECHAT_ASKED.get(0));
    }

    /** Y2: the pay server's refusal comes back to Dart as FAILURE with its message. */
    @Test
    public void payForAnUnknownOrderRepliesTheServersRefusal() throws Exception {
        PayStandIns.installWeChat();
        // The dispatch is written inline because the reply only arrives after PayActivity runs, by
        // which point call() would already have returned.
        Object[][] reply = new Object[1][];
        main.get().getFlutterEngine().getDartExecutor().dispatch("valderex_flutter_uppay",
                new MethodCall("gotoWxPay", url("B9")), r -> reply[0] = (Object[]) r);
        payActivity();

        assertEquals("FAILURE", ((Map<?, ?>) reply[0][1]).get("payResult"));
        // The message carries the server's refusal for the unknown order B9.
        assertEquals("微信支付：订单不存在", ((Map<?, ?>) reply[0][1]).get("message"));
        assertTrue(PayStandIns.WECHAT_ASKED.isEmpty());
        // No mini-program launch was made, and RequestManager holds no request after the failure.
        assertTrue(RequestManager.INSTANCE.getRequestMap().isEmpty());
    }

    /** Y3: sendAuth and share reach WeChat. */
    @Test
    public void authAndShareRequestsGoToWeChat() {
        PayStandIns.installWeChat();

        assertArrayEquals(new Object[]{"success", true}, call("sendAuth", map("state", "s1")));
        // Each request counts as reaching WeChat when it starts an activity in the WeChat package,
        // which is checked by package name only.
        assertEquals(PayStandIns.WECHAT, shadowOf(main.get()).getNextStartedActivity().getComponent().getPackageName());
        assertArrayEquals(new Object[]{"success", true}, call("shareText", map("text", "hello")));
        assertEquals(PayStandIns.WECHAT, shadowOf(main.get()).getNextStartedActivity().getComponent().getPackageName());
        // An unknown method name gives no reply.
        assertNull(call("shareNothing", null));
    }

    /** Y4: the message WeChat opened the app with, kept by onWXShowMessageFromWX, taken by getExtMsg. */
    @Test
    public void theMessageFromWeChatIsKeptUntilTaken() {
        // newIntent delivers the WeChat launch intent to the running MainActivity, where the
        // plugin keeps the message.
        main.newIntent(PayStandIns.openFromWeChat("wx0123456789abcdef://ext?a=1"));

        assertArrayEquals(new Object[]{"success", "wx0123456789abcdef://ext?a=1"}, call("onWXShowMessageFromWX", null));
        assertArrayEquals(new Object[]{"success", "wx0123456789abcdef://ext?a=1"}, call("getExtMsg", null));
        // onWXShowMessageFromWX leaves the message in place, while getExtMsg hands it out once and
        // then gives null.
        assertArrayEquals(new Object[]{"success", null}, call("getExtMsg", null));
    }

    /** Y7: WeChat opens wxapi.WXEntryActivity with its answer, which is handled before it closes. */
    @Test
    public void weChatsAnswerReachesTheEntryActivity() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = -2;
        // RESPONSES is static, so it is cleared before the reply is delivered.
        AbsWXCallbackActivity.RESPONSES.clear();
        // The reply is sent as an intent that names the entry activity, and the started intent is
        // then used to launch that activity.
        PayStandIns.replyFromWeChat("com.valderex.selrelia.wxapi.WXEntryActivity", resp);
        Intent started = shadowOf(main.get()).getNextStartedActivity();

        Activity entry = Robolectric.buildActivity(com.valderex.selrelia.wxapi.WXEntryActivity.class, started)
                .setup().get();

        assertEquals(-2, AbsWXCallbackActivity.RESPONSES.get(0).errCode);
        // errCode -2 is already recorded once setup returns, and the activity has finished itself.
        assertTrue(entry.isFinishing());
    }
}
