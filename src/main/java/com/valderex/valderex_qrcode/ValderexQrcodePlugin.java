/*
 * Bridges Flutter calls to the Android scanner through one method channel, one event channel
 * sharing its name prefix, and a platform view factory registered under its own id. Scan calls
 * either launch ScanCodeHWActivity or, for the custom view, only set how replies are delivered.
 * Those replies arrive later through the static sendResult, sendEvent or sendEventOrResult. The
 * other calls become app broadcasts handled by the receiver that YZSacnAndroidHWView registers,
 * and are answered at once. All state is static, so every plugin instance shares one context,
 * pending Result, event sink and stream flag.
 */
package com.valderex.valderex_qrcode;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valderex.valderex_qrcode.entity.Category;
import com.valderex.valderex_qrcode.util.YZLogger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 插件类
 */
public class ValderexQrcodePlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set by onAttachedToEngine to the application context, or by registerWith to the activity.
     * Every broadcast and activity start uses it, so one of those must run before onMethodCall.
     */
    public static Context context;
    public static final int REQUESTCODE = 1000;
    private static String TAG = "ValderexQrcodePlugin_Android_TAG";
    public static MethodChannel actionMethodChannel;
    /**
     * Live sink of the stream channel: set on listen and cleared on cancel. While it is null,
     * sendEvent drops the map.
     */
    static EventSink sEvents;
    /**
     * Chooses the path in sendEventOrResult. It starts false, and only the two custom-view mode
     * calls change it.
     */
    private static boolean isStream;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Log.i("wenyuan ", "onAttachedToEngine");
        context = binding.getApplicationContext();
        YZLogger.getInstance().init(TAG, binding.getApplicationContext());
        // The handler writes only the static sink, so whichever registration ran last owns the
        // events.
        new EventChannel(binding.getBinaryMessenger(), "com.valderex.fpfmain/QRCode/stream").setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object args, final EventChannel.EventSink events) {
                        sEvents = events;
                    }

                    @Override
                    public void onCancel(Object args) {
                        sEvents = null;
                    }
                }
        );
        actionMethodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.valderex.fpfmain/QRCode");
        // A fresh instance handles the calls rather than this one; that works because everything
        // it touches is static.
        ValderexQrcodePlugin plugin = new ValderexQrcodePlugin();
        actionMethodChannel.setMethodCallHandler(plugin);
        binding.getPlatformViewRegistry().registerViewFactory(
                "com.valderex.view/CustomScanView", new ScanAndroidViewFactory(binding.getBinaryMessenger(), context));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the method handler is detached; the static context, sink, flag and pending result
        // keep their values.
        actionMethodChannel.setMethodCallHandler(null);
    }

    /**
     * Registration for the older embedding. It uses the same channel and view ids, but context
     * becomes the activity and the method channel is not stored in actionMethodChannel.
     */
    public static void registerWith(Registrar registrar) {
        Log.i("wenyuan ", "registerWith");
        context = registrar.activity();
        new EventChannel(registrar.messenger(), "com.valderex.fpfmain/QRCode/stream").setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object args, final EventChannel.EventSink events) {
                        sEvents = events;
                    }

                    @Override
                    public void onCancel(Object args) {
                        sEvents = null;
                    }
                }
        );
        MethodChannel channel = new MethodChannel(registrar.messenger(), "com.valderex.fpfmain/QRCode");
        channel.setMethodCallHandler(new ValderexQrcodePlugin());
        registrar.platformViewRegistry().registerViewFactory(
                "com.valderex.view/CustomScanView", new ScanAndroidViewFactory(registrar.messenger(), registrar.activity()));
    }

    /**
     * Holds the Result of the most recent scan call (getQRCode, getQRCodeStream,
     * getQRCodeByCustomScanView), which a scan reply answers. The other calls are answered at once.
     */
    static Result result;

    /**
     * A Flutter Result accepts one reply. A second reply throws, and the catch absorbs it, so
     * later maps for the same call are dropped. result is not cleared after answering.
     */
    public static void sendResult(Map<String, Object> map) {
        try {
            if (result != null) {
                result.success(map);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Events go out only while Dart is listening on the stream channel; otherwise the map is
     * discarded.
     */
    public static void sendEvent(Map<String, Object> map) {
        try {
            if (sEvents != null) {
                sEvents.success(map);
            }
        } catch (Exception e) {

        }
    }

    /**
     * For example, after getQRCodeStreamByCustomScanView, isStream is true, so each map becomes an
     * event and no pending result is answered.
     */
    public static void sendEventOrResult (Map<String, Object> map){
        if (isStream) {
            sendEvent(map);
        } else {
            sendResult(map);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull Result result) {
        YZLogger.getInstance().writeLog("onMethodCall methodCall = " + methodCall.method);

        if (methodCall.method.equals("getQRCode")) {
            // Stored before the activity starts so its later reply finds it. A newer scan call
            // overwrites a call still pending.
            ValderexQrcodePlugin.result = result;
            goToScanCodeActivity(methodCall, false);
        } else if (methodCall.method.equals("getQRCodeStream")) {
            ValderexQrcodePlugin.result = result;
            goToScanCodeActivity(methodCall, true);
        } else if (methodCall.method.equals("finish")) {
            // finish and startScan reach the receiver in YZSacnAndroidHWView. They are answered
            // at once; a pending scan keeps its own result.
            Intent intent = new Intent("com.valderex.finish");
            context.sendBroadcast(intent);
            result.success(null);
        } else if (methodCall.method.equals("startScan")){
            Intent intent = new Intent("com.valderex.startScan");
            context.sendBroadcast(intent);
            result.success(null);
        } else if (methodCall.method.equals("showTitleDialog")) {
            String title = methodCall.argument("title");
            String content = methodCall.argument("content");
            String secContent = methodCall.argument("secContent");
            // The value is unboxed into an int, so this call needs contentTextSize present as an
            // integer; a missing one throws NullPointerException here before any broadcast.
            int contentTextSize = methodCall.argument("contentTextSize");
            String contentGravity = methodCall.argument("contentGravity");
            // Extras are forwarded unchanged under the same keys as the arguments, and the
            // receiving side must read those keys.
            Intent intent = new Intent("com.valderex.showTitleDialog");
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("secContent", secContent);
            intent.putExtra("contentTextSize", contentTextSize);
            intent.putExtra("contentGravity", contentGravity);
            context.sendBroadcast(intent);
            result.success(null);

        } else if (methodCall.method.equals("showNoTitleDialog")) {
            String title = methodCall.argument("title");
            String content = methodCall.argument("content");
            // The same int unboxing applies here, so contentTextSize is required for this call
            // too.
            int contentTextSize = methodCall.argument("contentTextSize");
            String contentGravity = methodCall.argument("contentGravity");
            Intent intent = new Intent("com.valderex.showNoTitleDialog");
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("contentTextSize", contentTextSize);
            intent.putExtra("contentGravity", contentGravity);
            context.sendBroadcast(intent);
            result.success(null);

        } else if (methodCall.method.equals("showBottomHint")) {
            String title = methodCall.argument("title");
            String content = methodCall.argument("content");
            Intent intent = new Intent("com.valderex.showBottomHint");
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            context.sendBroadcast(intent);
            result.success(null);

        } else if (methodCall.method.equals("getQRCodeByCustomScanView")) {
            // These two only set the mode. This one leaves result pending, so the custom view's
            // later sendResult can answer this call; the stream one is answered at once, its codes
            // come as events.
            ValderexQrcodePlugin.result = result;
            // Setting the flag here makes later scans from the custom view go to sendResult and
            // answer this stored call.
            isStream = false;
        } else if (methodCall.method.equals("getQRCodeStreamByCustomScanView")) {
            isStream = true;
            result.success(null);
        } else
        {
            result.notImplemented();
        }
    }


    /**
     * This isStream parameter only reaches the activity as an extra; the static isStream keeps its
     * value.
     */
    private void goToScanCodeActivity(MethodCall methodCall, boolean isStream) {
        Intent intent = new Intent(context, ScanCodeHWActivity.class);
        String title = methodCall.argument("title");
        String tips = methodCall.argument("tips");
        String orientation = methodCall.argument("orientation");
         // Each entry goes through Category.fromMap into a Parcelable list. A missing category
         // argument yields an empty list, never null, so the extra is always present.
         List<Map> objs = methodCall.argument("category");
         ArrayList<Category> categoryList = new ArrayList<Category>();
         if (objs != null) {
             for (Map obj:objs) {
                 categoryList.add(Category.fromMap(obj));
             }
         }

         intent.putExtra("title", title);
         intent.putExtra("tips", tips);
         intent.putExtra("orientation", orientation);
         intent.putExtra("isStream", isStream);
         intent.putParcelableArrayListExtra("category", categoryList);
        // NEW_TASK is needed when context is an application context, because that context cannot
        // start an activity without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
