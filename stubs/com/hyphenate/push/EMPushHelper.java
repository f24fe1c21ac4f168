// Stand-in for the Hyphenate (EaseMob) push SDK's EMPushHelper, called members only: no vendor push
// service can be had here, so it only keeps the app's push listener.
package com.hyphenate.push;

public class EMPushHelper {
    private static final EMPushHelper INSTANCE = new EMPushHelper();

    private PushListener pushListener;

    public static EMPushHelper getInstance() {
        return INSTANCE;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }
}
