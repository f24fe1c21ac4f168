/*
 * Turns a tapped vivo notification into an EMNotification and passes it toward Flutter. If Dart
 * has signaled readiness, the notification is posted on the event bus. Otherwise it is cached on
 * the plugin and the app's launch activity is started, so the cache can be flushed once Dart calls
 * init.
 */
package com.valderex.push

import android.content.Context
import android.content.Intent

import com.hyphenate.push.platform.vivo.EMVivoMsgReceiver
import com.vivo.push.model.UPSNotificationMessage
import com.valderex.valderex_flutter_push.EMNotification
import com.valderex.valderex_flutter_push.ValderexFlutterPushPlugin

import org.greenrobot.eventbus.EventBus

class VIVOPushReceiver : EMVivoMsgReceiver() {
    override fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {
        super.onNotificationMessageClicked(context, message)
        val params = message!!.params
        val map = HashMap(params)
        // The keys f, t, m and g map to the EMNotification fields. A missing key yields null.
        val msg = EMNotification(map["f"] as String?, map["t"] as String?, map["m"] as String?,
                map["g"] as String?)
        if (ValderexFlutterPushPlugin.dartIsReady) {
            EventBus.getDefault().post(msg)
        } else {
            ValderexFlutterPushPlugin.openNotificationCache = msg
            val intent = context!!.packageManager.getLaunchIntentForPackage(context.packageName)
            intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
