/*
 * Bridges vendor push notifications to Flutter. Receivers and the launch intent build
 * EMNotification values. The shared flag dartIsReady decides whether a notification is posted on
 * the EventBus at once or held in openNotificationCache. While attached to the engine, the plugin
 * subscribes to the bus and sends each notification as a map on the event channel. Dart must call
 * init to set the flag and flush the cache. setPushListener and getHMSToken use the current
 * activity.
 */
package com.valderex.valderex_flutter_push

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.heytap.msp.push.HeytapPushManager
import com.hyphenate.push.EMPushHelper
import com.valderex.push.HMSPushHelper
import com.valderex.push.SystemHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** ValderexFlutterPushPlugin */
class ValderexFlutterPushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    /**
     * Set when an activity attaches and cleared when it detaches. setPushListener and getHMSToken
     * pass it on as it stands.
     */
    private var activity: Activity? = null

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private var event: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel. While it is null, openNotification drops the event
     * rather than queuing it.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Registering lets openNotification receive the EMNotification posts from the receivers
        // and from oppoOrHuaweiPush. onDetachedFromEngine unregisters.
        EventBus.getDefault().register(this)
        event = EventChannel(flutterPluginBinding.binaryMessenger, "valderex_flutter_push/event")
        event!!.setStreamHandler(this)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "valderex_flutter_push")
        channel.setMethodCallHandler(this)
    }

    /**
     * Creates a default-importance channel on Android O and later. Below O nothing is created.
     */
    fun initNotificationChannel(context: Context, channelId: String, channelName: String) {
        val notificationManager = getNotificationManager(context) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("zwb", "创建通道:$channelName")
            val notificationChannel = NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Returns null for a null context or when the lookup throws. In that case
     * initNotificationChannel does nothing.
     */
    fun getNotificationManager(context: Context?): NotificationManager? {
        var manager: NotificationManager? = null
        if (context != null) {
            try {
                manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            } catch (ignored: Throwable) {
            }
        }
        return manager
    }

    /**
     * Runs on the main thread, where Flutter channel calls such as the event sink are made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openNotification(notification: EMNotification) {
        val map = HashMap<String, Any?>()
        map["f"] = notification.f
        map["m"] = notification.m
        map["t"] = notification.t
        map["g"] = notification.g
        // Dart receives the four fields plus action set to openEMNotification.
        map["action"] = "openEMNotification"
        eventSink?.success(map)
    }

    private fun setPushListener() {
        HeytapPushManager.init(activity, true)
        EMPushHelper.getInstance().setPushListener(ValderexPushListener())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "init") {
            // The flag is set before the flush, so later taps post directly instead of overwriting
            // the single cache slot, which keeps only the latest notification.
            dartIsReady = true
            if (openNotificationCache != null) {
                // This is called directly rather than posted. It reaches Dart only if the event
                // channel already has a listener.
                openNotification(openNotificationCache!!)
                openNotificationCache = null
            }
            result.success(1)
        } else if (call.method == "setPushListener") {
            setPushListener()
            result.success(1)
        } else if (call.method == "getHMSToken") {
            HMSPushHelper.getInstance().getHMSToken(activity)
            result.success(1)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        EventBus.getDefault().unregister(this)
        channel.setMethodCallHandler(null)
        this.event = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Checks the intent that launched the activity for notification extras, which covers taps
        // that started the app.
        oppoOrHuaweiPush(binding.activity.intent)
        // On OPPO devices, three channels are created each time an activity attaches.
        if (SystemHelper.isOPPO()) {
            initNotificationChannel(binding.activity.applicationContext, "social", "社交通讯")
            initNotificationChannel(binding.activity.applicationContext, "notify", "通知")
            initNotificationChannel(binding.activity.applicationContext, "oteher", "其他")
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {
        this.activity = null;
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events;
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null;
    }

    companion object {

        // 关注dart 是否准备好了
        var dartIsReady = false
        var openNotificationCache: EMNotification? = null;

        /**
         * Only an intent with an f extra counts as a notification tap. A missing t, m or g becomes
         * null.
         */
        fun oppoOrHuaweiPush(intent: Intent?) {
            intent ?: return
            try {
                if (!intent.hasExtra("f")) {
                    return
                }
                val msg = EMNotification(intent.getStringExtra("f"), intent.getStringExtra("t"),
                        intent.getStringExtra("m"), intent.getStringExtra("g"))
                if (dartIsReady) {
                    EventBus.getDefault().post(msg)
                } else {
                    openNotificationCache = msg;
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
