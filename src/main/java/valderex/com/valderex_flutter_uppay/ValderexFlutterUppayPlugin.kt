/*
 * A Flutter plugin that routes calls on the valderex_flutter_uppay channel to payment, WeChat auth
 * and share handlers. Dart first registers the WeChat app id and the environment on the shared
 * TellevikPayConfig builder. gotoWxPay then checks that WeChat is installed, stores the call and
 * its Result in RequestManager and starts PayActivity to finish the payment. Data strings of view
 * intents, whether seen at attach time or later, are stored in extMsg; getExtMsg consumes that
 * value, while onWXShowMessageFromWX does not. Attach and detach callbacks keep the current
 * Activity and the share handler's permission handler in step.
 */
package valderex.com.valderex_flutter_uppay

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.tellevik.upbc.cashier.TellevikEnv
import com.tellevik.upbc.cashier.TellevikPayConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.util.HashMap

import valderex.com.valderex_flutter_uppay.handlers.FluwxAuthHandler
import valderex.com.valderex_flutter_uppay.handlers.FluwxShareHandler
import valderex.com.valderex_flutter_uppay.handlers.FluwxShareHandlerEmbedding
import valderex.com.valderex_flutter_uppay.handlers.PermissionHandler

/** ValderexFlutterUppayPlugin */
class ValderexFlutterUppayPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler,
    PluginRegistry.NewIntentListener {

    private var activity: Activity? = null
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var authHandler: FluwxAuthHandler? = null
    private var shareHandler: FluwxShareHandler? = null

    companion object {
        var callingChannel: MethodChannel? = null

        /**
         * Shared across plugin instances; holds the data string of the latest ACTION_VIEW intent
         * until getExtMsg reads and clears it.
         */
        var extMsg: String? = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "valderex_flutter_uppay")
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "valderex_flutter_uppay_event")
        eventChannel.setStreamHandler(this)
        channel.setMethodCallHandler(this)
        authHandler = FluwxAuthHandler(channel)
        shareHandler =
            FluwxShareHandlerEmbedding(flutterPluginBinding.flutterAssets, flutterPluginBinding.applicationContext)
    }

    /**
     * A method name that matches no branch gets no reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Set on every call, so code holding the companion can reach the current channel.
        callingChannel = channel

        if (call.method == "registerWxApi") {
            TellevikPayConfig.builder().createWXAPI(activity, call.argument("appId"))
            Log.d("PayActivity", "注册微信appid" + call.argument<String>("appId"))
            result.success(true)
        } else if (call.method == "gotoWxPay") {
            gotoWxPay(call, result)
        } else if (call.method == "setSDKEnv") {
            // Only an explicit true selects TEST; a false or missing isTest selects PRO.
            if (call.argument<Boolean>("isTest") == true) {
                TellevikPayConfig.builder().env(TellevikEnv.TEST)
                Log.d("PayActivity", "支付测试环境")
            } else {
                TellevikPayConfig.builder().env(TellevikEnv.PRO)
                Log.d("PayActivity", "支付正式环境")
            }
            result.success(true)
        } else if (call.method == "isWeChatInstalled") {
            // Because of the safe call, the reply is null rather than false when no WXAPI has been
            // created yet.
            result.success(TellevikPayConfig.builder().iwxapi?.isWXAppInstalled)
        } else if (call.method == "sendAuth") {
            authHandler?.sendAuth(call, result)
        } else if (call.method.startsWith("share")) {
            shareHandler?.share(call, result)
        } else if (call.method == "onWXShowMessageFromWX") {
            result.success(extMsg)
        } else if (call.method == "getExtMsg") {
            getExtMsg(result)
        }
    }

    /**
     * Reading consumes the message, so a second call returns null until another VIEW intent
     * arrives.
     */
    private fun getExtMsg(result: Result) {
        result.success(extMsg)
        extMsg = null
    }

    /**
     * Both early exits reply with the same map shape that PayActivity sends, with returnByWechat
     * false, so Dart can treat them alike.
     */
    private fun gotoWxPay(call: MethodCall, result: Result) {
        if (!isWeixinAvilible()) {
            val map = HashMap<String, Any>()
            map["payResult"] = "FAILURE"
            map["message"] = "请先安装微信"
            map["returnByWechat"] = false
            result.success(map)
            return
        }
        if (TellevikPayConfig.builder().iwxapi == null) {
            Toast.makeText(activity, "未注册微信appid", Toast.LENGTH_SHORT).show()
            val map = HashMap<String, Any>()
            map["payResult"] = "FAILURE"
            map["message"] = "未注册微信appid"
            map["returnByWechat"] = false
            result.success(map)
            return
        }

        // Clearing first keeps a single pending call for PayActivity's loop; an earlier Result
        // still waiting is dropped from the map.
        RequestManager.requestMap.clear()
        RequestManager.requestMap[call] = result
        val intent = Intent(activity, PayActivity::class.java)
        activity?.startActivity(intent)

    }

    /**
     * Returns false both when no WXAPI is registered and when it gives no value, because a null
     * from the safe call fails the check.
     */
    fun isWeixinAvilible(): Boolean {
        return if (TellevikPayConfig.builder().iwxapi?.isWXAppInstalled != null) TellevikPayConfig.builder().iwxapi!!.isWXAppInstalled else false
    }


    /**
     * Only ACTION_VIEW intents change extMsg; any other intent leaves the earlier value in place.
     */
    private fun handelIntent(intent: Intent) {
        val action = intent.action
        val uriString = intent.dataString
        if (Intent.ACTION_VIEW == action) {
            extMsg = uriString
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        shareHandler?.onDestroy()
        authHandler?.removeAllListeners()
    }

    /**
     * Also reads the intent that launched the Activity, so a view link that opened the app is
     * stored in extMsg.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addOnNewIntentListener(this)
        handelIntent(binding.activity.intent)
        shareHandler?.permissionHandler = PermissionHandler(binding.activity)
    }

    /**
     * The permission handler is built again, with the new Activity, on reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
        shareHandler?.permissionHandler = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
        shareHandler?.permissionHandler = PermissionHandler(binding.activity)
        handelIntent(binding.activity.intent)
    }

    override fun onDetachedFromActivity() {
        activity = null
        shareHandler?.permissionHandler = null
    }

    /**
     * Returning false lets other listeners receive the same intent.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        handelIntent(intent)
        return false
    }
    /**
     * The event stream sends nothing; both listen and cancel are accepted and do nothing.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {

    }

    override fun onCancel(arguments: Any?) {

    }

}
