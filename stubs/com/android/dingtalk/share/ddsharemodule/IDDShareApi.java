// Stand-in for the DingTalk share SDK's api (see DDShareApiFactory).
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

public interface IDDShareApi {
    /** Hands the DingTalk app's response in the intent to the handler; false if it carries none. */
    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);
}
