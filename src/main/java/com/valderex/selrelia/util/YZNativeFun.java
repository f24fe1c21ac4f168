/*
 * Serves the app's native channel for Dart. The host activity registers it with itself and a
 * messenger; Dart can then check or request install permission, start ForegroundService unless it
 * already runs in the foreground, and receive event maps. The permission flow matches the upgrade
 * plugin's, except that the result after returning from settings is posted after 2000 ms. It
 * registers the same event channel name as the plugin, and its onListen and onCancel pass the sink
 * on to the plugin's singleton, so both send through one Dart stream. onCreate must run first,
 * because every activity use reads the field it sets.
 */
package com.valderex.selrelia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valderex.selrelia.foreground_service.ForegroundService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态封装的native方法
 */
public class YZNativeFun  implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler{

    public static  String METHOD_CHANNEL_NAME = "com.method.flutter_yzapp_native/YZNativeFun";
    private static  String EVENT_CHANNEL_NAME = "com.event.flutter_yzapp_native/YZNativeFun";

    private static final String TAG = "YZNativeFun";

    static YZNativeFun sYZNativeFun;
    private static EventChannel.EventSink sEvents;
    private final Handler mHandler = new Handler();

    // 请求码
    private static int REQUESTCODE_OUT_APP = 10088;

    /**
     * This is the delay in milliseconds applied to the result after returning from settings;
     * immediate answers use 0.
     */
    private static int TIME_MILI = 2000;

    private Activity activity;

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
     * @param flutterActivity
     * @param binaryMessenger
     */
    public void onCreate(FlutterActivity flutterActivity, BinaryMessenger binaryMessenger) {
        // The activity stored here is used for the permission checks, for starting the service and
        // for opening the settings screen.
        this.activity = flutterActivity;
        new MethodChannel(binaryMessenger, METHOD_CHANNEL_NAME).setMethodCallHandler(this);
        new EventChannel(binaryMessenger, EVENT_CHANNEL_NAME).setStreamHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // 安装权限
        if (call.method.equals("canInstallOutsideApk")) {
            checkPermission();
            result.success(null);
        } else if (call.method.equals("haveInstallPermission")) {
            // 查询权限
            result.success(haveInstallPermission());
        } else if (call.method.equals("startCustomForegroundService")) {
            // A running instance that is not in the foreground counts as not running, so the start
            // below is attempted again.
            if (isServiceRunningInForeground(activity, ForegroundService.class)) {
                // 服务已经在运行，可以执行相应的操作
                result.success(null);
                return;
            }
            try {
                // 启动前台服务
                Intent intent = new Intent(activity, ForegroundService.class);
                // A plain startService is used from Android S (API 31) up and also below O; only O
                // through R use startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.startService(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
                result.success(null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start foreground service: " + e.getMessage());
                // A failed start reaches Dart as a FOREGROUND_SERVICE_ERROR error that carries the
                // exception message.
                result.error("FOREGROUND_SERVICE_ERROR", "Failed to start foreground service: " + e.getMessage(), null);
            }
        } else if (call.method.equals("testFun")) {
            result.success(null);
        }
    }

    /**
     * 检查前台服务是否已经启动
     * @param context
     * @param serviceClass
     * @return
     */
    private boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for no limit, and entries are matched by fully qualified class
        // name. On Android O and later this call returns only the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG, "service.getClassName()) = " + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "equals = " + serviceClass.getName());
                // A match that is not in the foreground is passed over and the loop goes on; false
                // is returned if no foreground entry follows.
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查询权限
     *
     * @return
     */
    private boolean haveInstallPermission() {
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
        // Dropping pending posts first keeps only the latest result. A 2000 ms result queued and
        // then a 0 ms one delivers only the 0 ms one.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A result whose delay ends with no listener is logged and lost.
                if (null == sEvents) {
                    Log.i(TAG, "sEvents == null");
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("result", result);
                Log.i(TAG, "map=" + map.toString());
                sEvents.success(map);
            }
        }, time);
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        // This clears any result still pending from an earlier round before asking again.
        mHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                activity.startActivityForResult(intent, REQUESTCODE_OUT_APP);
            } else {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 管理未知应用安装权限
        if (requestCode == REQUESTCODE_OUT_APP) {
            // The settings screen answers RESULT_CANCELED when left with back, granted or not, so
            // the permission itself is read.
            if (haveInstallPermission()) {
                // Unlike the plugin's version, this method returns nothing, and the result is
                // posted after TIME_MILI, 2000 ms.
                sendResult(true, REQUESTCODE_OUT_APP, TIME_MILI);
            } else {
                sendResult(false, REQUESTCODE_OUT_APP, TIME_MILI);
            }
        }
    }

    /**
     * 发送监听的数据
     */
    public void sendEventData(int code, String data) {
        // This sends at once on the calling thread and bypasses mHandler, so results queued by
        // sendResult stay pending. Here result holds the given string, not a boolean.
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("result", data);
        // With no listener, the event is logged and dropped.
        if (null == sEvents) {
            Log.i(TAG, "sendEventData sEvents == null");
            return;
        }
        sEvents.success(map);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.w(TAG, "android adding listener");
        sEvents = events;
        // This handler replaces the upgrade plugin's on the shared event channel: hand it the sink too.
        com.selrelia.valderex_upgrade_plugin.YZNativeFun.getInstance().onListen(arguments, events);
    }

    @Override
    public void onCancel(Object arguments) {
        Log.w(TAG, "android cancelling listener");
        sEvents = null;
        // The plugin's sink is cleared too, so neither class sends into the cancelled stream.
        com.selrelia.valderex_upgrade_plugin.YZNativeFun.getInstance().onCancel(arguments);
    }
}
