package valderex.com.valderex_flutter_uppay.handlers

import com.tellevik.upbc.cashier.TellevikPayConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * WeChat login: sends the auth request to WeChat; WeChat answers to the app's wxapi.WXEntryActivity.
 */
class FluwxAuthHandler(channel: MethodChannel) {

    /** Replies whether WeChat took the request; false with no registered WeChat API. */
    fun sendAuth(call: MethodCall, result: MethodChannel.Result) {
        val req = SendAuth.Req()
        req.scope = call.argument<String>("scope") ?: "snsapi_userinfo"
        req.state = call.argument<String>("state")
        result.success(TellevikPayConfig.builder().iwxapi?.sendReq(req) ?: false)
    }

    fun removeAllListeners() {
        // sendAuth registers no listener: the answer goes to wxapi.WXEntryActivity
    }
}
