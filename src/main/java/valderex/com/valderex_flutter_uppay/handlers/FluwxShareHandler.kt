package valderex.com.valderex_flutter_uppay.handlers

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * WeChat share calls (method names starting with "share").
 */
interface FluwxShareHandler {

    /** Asks for storage access when a shared file lies outside the app's own folders. */
    var permissionHandler: PermissionHandler?

    fun share(call: MethodCall, result: MethodChannel.Result)

    fun onDestroy()
}
