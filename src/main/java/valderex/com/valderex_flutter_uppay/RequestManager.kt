/*
 * Shares the pending pay call and its Flutter Result between the plugin and PayActivity.
 */
package valderex.com.valderex_flutter_uppay

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

object RequestManager{
    val requestMap:HashMap<MethodCall, MethodChannel.Result> = HashMap();
}
