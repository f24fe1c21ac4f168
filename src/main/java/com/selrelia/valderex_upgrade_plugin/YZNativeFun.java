/*
 * Serves the install-permission channel for Dart. A method call checks whether this app may
 * install other packages and, if it may not, opens the system settings screen for that permission.
 * The answer reaches Dart later, as an event map on the event channel, not in the method's reply.
 * One lazily created instance holds the channels, the activity set by ValderexUpgradePlugin and a
 * handler that keeps only the newest pending result. The static event sink is set and cleared
 * through onListen and onCancel, which the app's own YZNativeFun also calls.
 */
package com.selrelia.valderex_upgrade_plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态封装的native方法
 */
public class YZNativeFun  implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Must match the plugin's Dart channel name. The event channel name equals the one in
     * com.valderex.selrelia.util.YZNativeFun. If both register on one messenger, the later stream
     * handler replaces the earlier; the app's, registered later, hands its sink on to this one.
     */
    public static  String METHOD_CHANNEL_NAME = "valderex_upgrade_plugin";
    private static  String EVENT_CHANNEL_NAME = "com.event.flutter_yzapp_native/YZNativeFun";

    private static final String TAG = "YZNativeFun";

    static YZNativeFun sYZNativeFun;
    private static EventChannel.EventSink sEvents;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance, so
     * delayed results run on that thread.
     */
    private final Handler mHandler = new Handler();

    private MethodChannel methodChannel;

    // 请求码
    private static int REQUESTCODE_OUT_APP = 10088;

    /**
     * This is the delay in milliseconds before sending the result after the settings screen
     * returns; immediate answers use 0.
     */
    private static int TIME_MILI = 100;

    /**
     * Package-private so ValderexUpgradePlugin can set it. It is null until an activity attaches,
     * and the permission calls dereference it.
     */
    Activity activity ;

    /**
     * Returns the one shared instance and creates it on the first call; the plugin and the app
     * class both reach it only through here.
     */
    public static YZNativeFun getInstance() {
        if (sYZNativeFun == null) {
            synchronized (YZNativeFun.class) {
                if (sYZNativeFun == null) {
                    sYZNativeFun = new YZNativeFun();
                }
            }
        }
        return sYZNativeFun;
    }

    /**
     * 注册MethodChannel
     *
     */

    public void onCreate(BinaryMessenger binaryMessenger) {
        Log.d("mine3","onCreate");
        methodChannel = new MethodChannel(binaryMessenger, METHOD_CHANNEL_NAME );
        methodChannel.setMethodCallHandler(this);
        new EventChannel(binaryMessenger, EVENT_CHANNEL_NAME).setStreamHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d("mine3","onMethodCall");
        // 安装权限
        if (call.method.equals("canInstallOutsideApk")) {
            checkPermission();
            // This replies at once with null; whether permission was granted arrives later as an
            // event from sendResult.
            result.success(null);
        } else if (call.method.equals("haveInstallPermission")) {
            // 查询权限
            result.success(haveInstallPermission());
        } else if (call.method.equals("testFun")) {
            result.success(null);
        }
    }

    /**
     * 查询权限
     *
     * @return
     */
    private boolean haveInstallPermission() {
        // Below Android O (API 26) there is no per-app install permission to query, so true is
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        } else {
            return true;
        }
    }

    /**
     * 发送消息给Dart
     *
     * @param result 结果
     */
    private void sendResult(final boolean result, final int code, int time) {
        // Dropping every pending post first means only the latest result is delivered. For
        // example, a 100 ms result queued and then a new 0 ms one leaves just the second.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no listener exists when this runs, the result is logged and lost; it is not
                // kept for a later listener.
                if (null == sEvents) {
                    Log.i(TAG, "sEvents == null");
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("result", result);
                Log.i(TAG, "map=" + map.toString());
                // Dart receives a map such as {code: 10088, result: true}.
                sEvents.success(map);
            }
        }, time);
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        Log.d("mine3","canInstallOutsideApkNative");
        // This clears any delayed result from an earlier round, so it cannot arrive after this new
        // request starts.
        mHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                // The outcome comes back via ValderexUpgradePlugin.onActivityResult, which forwards
                // it here.
                activity.startActivityForResult(intent, REQUESTCODE_OUT_APP);
            } else {
                // The permission is already held, so the event is posted with no delay and runs
                // after the method reply has gone out.
                sendResult(true, REQUESTCODE_OUT_APP, 0);
            }
        } else {
            sendResult(true, REQUESTCODE_OUT_APP, 0);
        }
    }

    /**
     * 监听回传
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mine3","onActivityResultYzNative");

        // 管理未知应用安装权限
        if (requestCode == REQUESTCODE_OUT_APP) {
            // The settings screen answers RESULT_CANCELED when left with back, granted or not, so
            // the permission itself is read.
            if (haveInstallPermission()) {
                Log.d("mine3","onActivityResultTrue");
                sendResult(true, REQUESTCODE_OUT_APP, TIME_MILI);
            } else {
                Log.d("mine3","onActivityResultFalse");
                sendResult(false, REQUESTCODE_OUT_APP, TIME_MILI);
            }
            // Only request code 10088 is claimed; other codes return false and are left to other
            // listeners.
            return true;
        }
        return false;

    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.w(TAG, "android adding listener");
        sEvents = events;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.w(TAG, "android cancelling listener");
        sEvents = null;
    }

    public void onDetachedFromEngine() {
        methodChannel.setMethodCallHandler(null);
    }
}
