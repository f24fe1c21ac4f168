// Stand-in for the Hyphenate (EaseMob) chat SDK's EMClient, called members only: its chat server
// cannot be had here. It keeps the Huawei push token it is given to send on, where the server would
// bind it to this device.
package com.hyphenate.chat;

import com.hyphenate.util.EMLog;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private volatile String hmsPushToken;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void sendHMSPushTokenToServer(String token) {
        hmsPushToken = token;
        EMLog.i("EMClient", "HMS push token sent to the chat server: " + token);
    }

    /** The Huawei push token last sent to the chat server (read by the console). */
    public String getHMSPushToken() {
        return hmsPushToken;
    }
}
