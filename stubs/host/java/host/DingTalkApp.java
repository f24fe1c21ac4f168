// Stand-in for the DingTalk app (a sign-in service, not rebuilt): its console command sends the app
// the result intent DingTalk sends to <applicationId>.ddshare.DDShareActivity, with the extras the
// DingTalk SDK stand-in (stubs/com/android/dingtalk) reads:
//   dingtalk login <authCode> [state]       a granted login
//   dingtalk login-fail <errCode> [errStr]   a refused login (-2: cancelled by the user)
//   dingtalk share <errCode> [errStr]        a share's outcome (0: shared)
package host;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

public class DingTalkApp {

    static void answer(String args) {
        String[] p = args.split("\\s+", 3);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, app.getPackageName() + ".ddshare.DDShareActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (p[0]) {
            case "login":
                intent.putExtra("_dd_resp_type", 100).putExtra("_dd_errcode", 0).putExtra("_dd_auth_code", p[1]);
                if (p.length > 2) {
                    intent.putExtra("_dd_auth_state", p[2]);
                }
                break;
            case "login-fail":
            case "share":
                intent.putExtra("_dd_resp_type", p[0].equals("share") ? 1 : 100)
                        .putExtra("_dd_errcode", Integer.parseInt(p[1]));
                if (p.length > 2) {
                    intent.putExtra("_dd_errstr", p[2]);
                }
                break;
            default:
                throw new IllegalArgumentException("dingtalk login <authCode> [state] | login-fail <errCode> [errStr]"
                        + " | share <errCode> [errStr]");
        }
        app.startActivity(intent);
    }
}
