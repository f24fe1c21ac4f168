/*
 * Push listener handed to the chat SDK's push helper. It logs token binding and errors, and it
 * decides which vendor push types are supported. HMS, Mi, OPPO and vivo are each allowed only on a
 * device whose system matches that vendor. All other types fall back to the base-class decision.
 */
package com.valderex.valderex_flutter_push

import com.hyphenate.push.EMPushConfig
import com.hyphenate.push.EMPushType
import com.hyphenate.push.PushListener
import com.hyphenate.util.EMLog
import com.valderex.push.SystemHelper

class ValderexPushListener : PushListener() {

    override fun onBindTokenSuccess(pushType: EMPushType?, pushToken: String?) {
        EMLog.i("PushClient",
                "Push client bind token to easemob server success: $pushType - $pushToken")
    }

    override fun onError(pushType: EMPushType, errorCode: Long) {
        EMLog.e("PushClient", "Push client occur a error: $pushType - $errorCode")
    }

    /**
     * 只在与设备系统相符的厂商通道上启用推送
     */
    override fun isSupportPush(pushType: EMPushType, pushConfig: EMPushConfig): Boolean {
        // For example, on a MIUI device, MIPUSH is allowed, while HMSPUSH is allowed only if
        // isEMUI also returns true.
        return when (pushType) {

            EMPushType.HMSPUSH -> {
                SystemHelper.isEMUI()
            }

            EMPushType.MIPUSH -> {
                SystemHelper.isMIUI()
            }

            EMPushType.OPPOPUSH -> {
                SystemHelper.isOPPO()
            }

            EMPushType.VIVOPUSH -> {
                SystemHelper.isVIVO()
            }
            else -> super.isSupportPush(pushType, pushConfig)
        }
    }

}
