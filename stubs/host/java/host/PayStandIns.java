// Stand-ins on the phone's side for the pay jobs. The WeChat app (a vendor app that cannot be had):
// installed on command with the signature the WeChat SDK checks, a launcher activity, and the SDK's
// content provider, which prints the mini-program launches it is asked for; it answers to the app's
// wxapi activities as WeChat does. A merchant screen (MerchantScreen) that calls the cashier SDK as a Java
// caller does (TellevikPayPlugin.sendPayRequest) and prints the result.
// Console: wechat | wechat reply <errCode> [extMsg] | wechat payreply <errCode> | wechat open <data>
// | sdkpay <channel> <url>
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tellevik.upbc.cashier.TellevikPayChannel;
import com.tellevik.upbc.cashier.TellevikPayListener;
import com.tellevik.upbc.cashier.TellevikPayPlugin;
import com.tellevik.upbc.cashier.TellevikPayRequest;
import com.tellevik.upbc.cashier.TellevikPayResult;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class PayStandIns {
    public static final String WECHAT = "com.tencent.mm";

    /** The certificate WeChat is signed with, as the WeChat SDK checks it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** What the WeChat app was asked through its provider: {path, selection args…}. */
    public static final List<String[]> WECHAT_ASKED = new ArrayList<>();

    /** The results the merchant screen got: {channel, status, message}. */
    public static final List<String[]> RESULTS = new ArrayList<>();

    private PayStandIns() {
    }

    static void commands() {
        Console.register("wechat", args -> {
            String[] p = args.isEmpty() ? new String[]{"install"} : args.split("\\s+", 3);
            if (p[0].equals("install")) {
                installWeChat();
                Console.out.println("<> WeChat installed");
            } else if (p[0].equals("reply")) {
                WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
                resp.errCode = Integer.parseInt(p[1]);
                resp.extMsg = p.length > 2 ? p[2] : null;
                replyFromWeChat("com.valderex.selrelia.wxapi.WXEntryActivity", resp);
            } else if (p[0].equals("open")) {
                RuntimeEnvironment.getApplication().startActivity(openFromWeChat(p[1]));
            } else if (p[0].equals("payreply")) {
                PayResp resp = new PayResp();
                resp.errCode = Integer.parseInt(p[1]);
                replyFromWeChat("com.valderex.selrelia.wxapi.WXPayEntryActivity", resp);
            }
        });
        Console.register("sdkpay", args -> {
            String[] p = args.split("\\s+", 2);
            RuntimeEnvironment.getApplication().startActivity(merchantScreenIntent(TellevikPayChannel.valueOf(p[0]), p[1]));
        });
    }

    /** WeChat's package with its signature, launcher activity and the SDK's provider. */
    public static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** WeChat opens one of the app's activities with its answer, through the SDK's own channel. */
    public static void replyFromWeChat(String activity, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = activity;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
    }

    /** WeChat opens the app with a message (e.g. from a mini-program's launch-app button). */
    public static Intent openFromWeChat(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data))
                .setClass(RuntimeEnvironment.getApplication(), com.valderex.selrelia.MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** For tests: runs the main looper until done, or about five seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Intent merchantScreenIntent(TellevikPayChannel channel, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MerchantScreen.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("channel", channel.name())
                .putExtra("url", url);
    }

    /** The WeChat SDK's provider in WeChat: mini-program launches and the like. */
    public static class WeChatProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> asked = new ArrayList<>();
            asked.add(uri.getLastPathSegment());
            asked.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
            WECHAT_ASKED.add(asked.toArray(new String[0]));
            Console.out.println("<> WeChat asked " + asked);
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A merchant screen that pays through the cashier SDK and prints the result. */
    public static class MerchantScreen extends Activity implements TellevikPayListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TellevikPayRequest request = new TellevikPayRequest();
            request.payChannel = TellevikPayChannel.valueOf(getIntent().getStringExtra("channel"));
            request.chnlUrl = getIntent().getStringExtra("url");
            TellevikPayPlugin.sendPayRequest(this, request);
        }

        @Override
        public void onTellevikPayResult(TellevikPayChannel payChannel, TellevikPayResult result, String message) {
            RESULTS.add(new String[]{String.valueOf(payChannel), result.getStatus(), message});
            Console.out.println("<> pay result " + payChannel + " " + result.getStatus() + " " + message);
            finish();
        }
    }
}
