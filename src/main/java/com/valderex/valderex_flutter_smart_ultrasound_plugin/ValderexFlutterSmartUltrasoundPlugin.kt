/*
 * Exposes a Dart method channel whose jumpToNativeSmart call opens SmartActivity with the call's
 * arguments as intent extras. The ActivityAware hooks keep the current host activity in mContext,
 * which is needed to start the new screen. The Result of every call is stored in mResult, and
 * SmartActivity's callback answers it later, so the Dart future completes only when the native
 * screen reports back or quits.
 */
package com.valderex.valderex_flutter_smart_ultrasound_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** ValderexFlutterSmartUltrasoundPlugin */
class ValderexFlutterSmartUltrasoundPlugin: FlutterPlugin, MethodCallHandler,ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Null between detach and reattach, for example during a configuration change.
   */
  private var mContext: Activity? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "valderex_flutter_smart_ultrasound_method_channel")
    channel.setMethodCallHandler(this)
  }
  override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding){
    mContext = binding.activity;
  }

  override fun onDetachedFromActivityForConfigChanges() {
    mContext = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding){
    mContext = binding.activity;
  }

  override fun onDetachedFromActivity() {
    mContext = null
  }

  companion object {
    /**
     * Shared with SmartActivity; each incoming call replaces it, so only the latest call receives
     * the reply from SmartActivity.
     */
    lateinit var mResult: Result
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    mResult = result
    if (call.method == "jumpToNativeSmart") {
      val mode :Int? = call.argument("mode")
      val code : String? = call.argument("code")
      val earCode : String? = call.argument("earCode")
      val position : String? = call.argument("position")
      val orientation :String? = call.argument("orientation") //获取方向 0 ---竖向 ；1----横向


      // With no attached activity the method returns here without starting the screen or replying.
      val intent = Intent(mContext ?: return, SmartActivity::class.java)
      intent.putExtra("mode",mode)
      intent.putExtra("code",code)
      intent.putExtra("earCode",earCode)
      intent.putExtra("position",position)
      intent.putExtra("orientation",orientation)
      mContext?.startActivity(intent)
    } else {
      // Other method names are answered at once, yet they still replaced mResult above.
      result.notImplemented()
    }
  }
}
