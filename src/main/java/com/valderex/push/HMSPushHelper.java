package com.valderex.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.hyphenate.chat.EMClient;

/**
 * Gets this app's Huawei push token from HMS Core and sends it on to the chat server, as
 * HWPushService does with each new one.
 */
public class HMSPushHelper {
    private static final String TAG = "HMSPushHelper";
    private static HMSPushHelper instance;

    public static synchronized HMSPushHelper getInstance() {
        if (instance == null) {
            instance = new HMSPushHelper();
        }
        return instance;
    }

    /**
     * HMS Core answers on a worker thread. The app id is the manifest's
     * com.huawei.hms.client.appid meta-data ("appid=…").
     */
    public void getHMSToken(Activity activity) {
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
                    String appId = meta == null ? null : meta.getString("com.huawei.hms.client.appid");
                    String token = HmsInstanceId.getInstance(context)
                            .getToken(appId == null ? null : appId.replace("appid=", ""), "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        EMClient.getInstance().sendHMSPushTokenToServer(token);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getHMSToken failed", e);
                }
            }
        }, TAG).start();
    }
}
