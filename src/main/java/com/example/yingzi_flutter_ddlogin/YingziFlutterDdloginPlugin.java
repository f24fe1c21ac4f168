/*
 * Registers a method channel and an event channel, each named from DDNAME, to connect Flutter with
 * this plugin. The method channel handles only registerApp, which stores the appId argument in the
 * static APP_ID; every other method gets notImplemented. The event channel keeps Flutter's sink in
 * the static sEvents while a listener is attached and clears it on cancel. Other code can
 * therefore push results to Flutter only while sEvents is non-null.
 */
package com.example.yingzi_flutter_ddlogin;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * YingziFlutterDdloginPlugin 钉钉登录/分享插件：DDShareActivity 收到钉钉的结果后经 sEvents 发给 flutter
 */
public class YingziFlutterDdloginPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  private static String DDNAME = "yingzi_flutter_ddlogin";
  private final static String TAG = "DdloginPlugin";

  // 钉钉应用的 AppId，由 flutter 调用 registerApp 设置
  public static String APP_ID;
  // 事件接收
  public static EventChannel.EventSink sEvents;

  private MethodChannel channel;

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("registerApp")) {
      // MethodCall.argument returns null when the call carries no appId, so APP_ID can become null
      // here.
      APP_ID = call.argument("appId");
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    final BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
    channel = new MethodChannel(messenger, "com.valderex.method/" + DDNAME);
    channel.setMethodCallHandler(this);
    new EventChannel(messenger, "com.valderex.event/" + DDNAME).setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object o, EventChannel.EventSink eventSink) {
                Log.w(TAG, "android adding listener");
                // The sink is static, so the engine that listens last replaces any earlier sink.
                sEvents = eventSink;
              }

              @Override
              public void onCancel(Object o) {
                Log.w(TAG, "android cancelling listener");
                sEvents = null;
              }
            }
    );
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    channel = null;
  }
}
