// Stand-in for the UnionPay control SDK's UPPayAssistEx (a vendor SDK that no registry serves): it
// records each payment it is asked to start (trade number and mode), prints it, and opens no pay app,
// so nothing is paid.
package com.unionpay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UPPayAssistEx {
    /** {tn, mode} of each startPay, oldest first. */
    public static final List<String[]> REQUESTS = new ArrayList<>();

    /** 0: the request was taken. */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        REQUESTS.add(new String[]{tn, mode});
        System.out.println("<> UnionPay UPPayAssistEx.startPay tn=" + tn + " mode=" + mode);
        return 0;
    }
}
