/*
 * Receives Huawei push callbacks. Only a new token does extra work: it is forwarded to the chat
 * client so its server can push to this device. Every other override just calls the base class.
 */
package com.valderex.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.hyphenate.chat.EMClient

class HWPushService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // This runs for each new token, so a refreshed token replaces the old one on the chat
        // server.
        EMClient.getInstance().sendHMSPushTokenToServer(token)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
    }

    override fun onMessageSent(messageId: String?) {
        super.onMessageSent(messageId)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onSendError(messageId: String?, exception: Exception?) {
        super.onSendError(messageId, exception)
    }

}
