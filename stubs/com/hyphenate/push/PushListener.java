// Stand-in for the Hyphenate (EaseMob) push SDK's PushListener, called members only: told when a
// vendor push token is bound or fails, and asked which vendor push types to use.
package com.hyphenate.push;

public abstract class PushListener {
    public abstract void onBindTokenSuccess(EMPushType pushType, String pushToken);

    public abstract void onError(EMPushType pushType, long errorCode);

    /** No push type beyond the vendors' is served by this stand-in SDK. */
    public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
        return false;
    }
}
