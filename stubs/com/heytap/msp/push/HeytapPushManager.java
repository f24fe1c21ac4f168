// Stand-in for the OPPO (Heytap) push SDK's HeytapPushManager, called members only: there is no
// OPPO push service here to set up, so init does nothing.
package com.heytap.msp.push;

import android.content.Context;

public class HeytapPushManager {
    public static void init(Context context, boolean needLog) {
    }
}
