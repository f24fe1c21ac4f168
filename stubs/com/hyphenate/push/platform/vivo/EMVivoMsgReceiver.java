// Stand-in for the Hyphenate (EaseMob) push SDK's vivo receiver, with the vivo push SDK's part that
// hands it a broadcast (the vendor SDKs cannot be had here). vivo's push service sends the app
// ACTION_RECEIVE with the UPSNotificationMessage of a tapped notification.
package com.hyphenate.push.platform.vivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public class EMVivoMsgReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_MESSAGE = "ups_notification_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        UPSNotificationMessage message = (UPSNotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message != null) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
