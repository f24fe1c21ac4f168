/*
 * A transient Activity that hands one stored payment request to the Tellevik cashier SDK and
 * reports the outcome back to Flutter. onCreate reads the arguments of the MethodCall stored in
 * RequestManager.requestMap, sets the WeChat channel and sends the request, and the SDK then calls
 * onTellevikPayResult. On cancel or failure, the stored Flutter Result gets a map and the shared
 * map is cleared. On any other status, the activity only finishes. Each lifecycle override wraps
 * its super call in tracing calls.
 */
package valderex.com.valderex_flutter_uppay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.tellevik.upbc.cashier.TellevikPayChannel
import com.tellevik.upbc.cashier.TellevikPayListener
import com.tellevik.upbc.cashier.TellevikPayPlugin
import com.tellevik.upbc.cashier.TellevikPayRequest
import com.tellevik.upbc.cashier.TellevikPayResult

import java.util.HashMap

class PayActivity : Activity(), TellevikPayListener {
    companion object {
        const val TAG = "PayActivity";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        com.welvilio.sdk.agent.engine.external.ActivityInfo.startTraceActivity(javaClass.name)
        super.onCreate(savedInstanceState)
        val request = TellevikPayRequest()
        // The plugin clears the map before adding an entry, so it holds at most one call and this
        // loop just reads that call's arguments; on an empty map chnlUrl stays unset.
        for ((k, _) in RequestManager.requestMap) {
            request.chnlUrl = k.arguments()
        }
        Log.d(TAG, request.chnlUrl)
        //支付渠道，微信支付或者银联支付
        request.payChannel = TellevikPayChannel.WXPAY
        TellevikPayPlugin.sendPayRequest(this,request)
        com.welvilio.sdk.agent.engine.external.ActivityInfo.endTraceActivity(javaClass.name)
    }


    /**
     * SDK侦听器方法，返回支付结果通知
     * @param payChannel   支付渠道
     * @param message   成功：支付成功
     * 失败或取消：payChannel 映射的渠道名称+ 原因 例如（微信返回的失败信息）
     */
    override fun onTellevikPayResult(
            payChannel: TellevikPayChannel?,
            result: TellevikPayResult?,
            message: String?
    ) {
        // The reply to Flutter and finish run on the main thread, whichever thread the SDK calls
        // back on.
        runOnUiThread {
            for ((_, v) in RequestManager.requestMap) {
                // Only CANCEL and FAILURE send a reply to Dart; any other status, including a
                // missing result, finishes without replying and leaves the map entry in place.
                if (result?.status == "CANCEL" || result?.status == "FAILURE") {
                    val resultMap = HashMap<String, Any?>();
                    resultMap["payResult"] = result!!.status
                    resultMap["message"] = message ?: ""
                    resultMap["returnByWechat"] = false
                    v.success(resultMap)
                    // Clearing after the reply means the same Result cannot be answered a second
                    // time.
                    RequestManager.requestMap.clear()
                    finish()
                    Log.d(TAG, resultMap.toString())
                } else {
                    finish()
                }
                // The break limits handling to the first entry, even if the map held more.
                break
            }
        }
    }

    /**
     * finish is overridden so that every exit, including both result branches, reports to the
     * tracing agent after the activity closes.
     */
    override fun finish() {
        super.finish()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.finishActivity(javaClass.name)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper.onNewIntent(this, intent)
    }

    override fun onPause() {
        com.welvilio.sdk.agent.engine.external.ActivityInfo.pauseActivity(javaClass.name)
        super.onPause()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.endPauseActivity(javaClass.name)
    }

    override fun onRestart() {
        com.welvilio.sdk.agent.engine.external.ActivityInfo.onReStartTrace(javaClass.name)
        super.onRestart()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.endReStartTrace(javaClass.name)
    }

    override fun onResume() {
        com.welvilio.sdk.agent.engine.external.ActivityInfo.resumeActivity(javaClass.name)
        super.onResume()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.endResumeTrace(javaClass.name)
    }

    override fun onStart() {
        com.welvilio.sdk.agent.engine.external.ActivityInfo.onStartTrace(javaClass.name)
        super.onStart()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.endStartTrace(javaClass.name)
    }

    override fun onStop() {
        super.onStop()
        com.welvilio.sdk.agent.engine.external.ActivityInfo.stopActivity()
    }

}
