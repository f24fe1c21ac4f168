// Stand-in for HMS Scan Kit's OnResultCallback (Huawei's repository is not served here).
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
