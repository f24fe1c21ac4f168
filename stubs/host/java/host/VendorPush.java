// Console commands for the vendor push stand-ins: the phone's push services deliver a tapped
// notification (Xiaomi's and vivo's broadcasts, or the launch of the app with the f, t, m, g extras
// as OPPO's and Huawei's notifications do) and hand the app's Huawei push service a new token.
package host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.huawei.hms.push.HmsMessageService;
import com.hyphenate.chat.EMClient;
import com.hyphenate.push.platform.mi.EMMiMsgReceiver;
import com.hyphenate.push.platform.vivo.EMVivoMsgReceiver;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

final class VendorPush {

    static void register() {
        Console.register("mi-click", VendorPush::miClick);
        Console.register("vivo-click", VendorPush::vivoClick);
        Console.register("push-launch", VendorPush::pushLaunch);
        Console.register("hms-token", VendorPush::hmsToken);
    }

    /** mi-click <content>: Xiaomi's broadcast for a tapped notification whose message content is that text. */
    private static void miClick(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotified(true);
        send(new Intent(EMMiMsgReceiver.ACTION_RECEIVE_MESSAGE).putExtra(EMMiMsgReceiver.EXTRA_MESSAGE, message));
    }

    /** vivo-click {"f":…}: vivo's broadcast for a tapped notification with those params. */
    private static void vivoClick(String json) {
        UPSNotificationMessage message = new UPSNotificationMessage();
        message.setParams(strings(json));
        send(new Intent(EMVivoMsgReceiver.ACTION_RECEIVE).putExtra(EMVivoMsgReceiver.EXTRA_MESSAGE, message));
    }

    /** push-launch {"f":…}: a tapped OPPO or Huawei notification starts the app with those extras. */
    private static void pushLaunch(String json) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (Map.Entry<String, String> extra : strings(json).entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * hms-token [token]: HMS Core starts the app's push service with a new token; then prints the
     * token the chat client has sent on (also after getHMSToken).
     */
    @SuppressWarnings("unchecked")
    private static void hmsToken(String token) throws Exception {
        if (!token.isEmpty()) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName())
                    .putExtra(HmsMessageService.EXTRA_TOKEN, token);
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Console.out.println("<> service " + info.serviceInfo.name);
            Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent)
                    .create().startCommand(0, 1).destroy();
        }
        Console.out.println("<> HMS push token at the chat server: " + EMClient.getInstance().getHMSPushToken());
    }

    private static void send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
    }

    /** A JSON object's values as strings (null stays null). */
    private static Map<String, String> strings(String json) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) Console.parse(json)).entrySet()) {
            strings.put((String) entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return strings;
    }
}
