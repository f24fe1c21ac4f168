// Stand-in for the chinaums UnifyPay SDK's UnifyPayPlugin (a vendor SDK that no registry serves): it
// records each pay request it is asked to open, prints it, and opens no pay app, so nothing is paid.
package com.chinaums.pppay.unify;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UnifyPayPlugin {
    /** The requests asked for, oldest first. */
    public static final List<UnifyPayRequest> REQUESTS = new ArrayList<>();

    private static final UnifyPayPlugin INSTANCE = new UnifyPayPlugin();

    public static UnifyPayPlugin getInstance(Context context) {
        return INSTANCE;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        REQUESTS.add(request);
        System.out.println("<> chinaums UnifyPayPlugin.sendPayRequest " + request);
    }
}
