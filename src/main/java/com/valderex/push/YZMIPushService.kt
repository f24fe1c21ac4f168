/*
 * Handles Xiaomi push callbacks on top of the chat SDK's receiver. A tapped notification's content
 * is parsed as JSON and forwarded with the same ready-or-cache rule the plugin uses. A
 * notification arriving is only logged, and the remaining overrides just call the base class.
 */
package com.valderex.push

import android.content.Context
import android.util.Log

import com.hyphenate.push.platform.mi.EMMiMsgReceiver
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.valderex.valderex_flutter_push.EMNotification
import com.valderex.valderex_flutter_push.ValderexFlutterPushPlugin

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class YZMIPushService : EMMiMsgReceiver() {
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        // 透传
        super.onReceivePassThroughMessage(context, message)
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        // 注册结果
        super.onReceiveRegisterResult(context, message)
    }

    /**
     * 小米
     */
    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage) {
        super.onNotificationMessageClicked(context, message)
        try {
            val jsonObject = JSONObject(message.content)
            // Unlike the vivo receiver, optString returns a default string rather than null for an
            // absent key.
            val msg = EMNotification(jsonObject.optString("f"), jsonObject.optString("t"),
                    jsonObject.optString("m"), jsonObject.optString("g"))
            if (ValderexFlutterPushPlugin.dartIsReady) {
                EventBus.getDefault().post(msg)
            } else {
                // No activity is launched here. The cached value waits until Dart calls init on
                // the plugin.
                ValderexFlutterPushPlugin.openNotificationCache = msg
            }
        } catch (e: Throwable) {
            // If the content is not valid JSON, it lands here and nothing is forwarded for this
            // tap.
            e.printStackTrace()
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        // 通知
        super.onNotificationMessageArrived(context, message)
        Log.e("zwb", "接受到的推送消息:" + message?.content)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        super.onCommandResult(context, message)
    }
}
