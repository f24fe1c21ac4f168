// Stand-in for the DCloud offline SDK's WeChat pay callback activity (a vendor SDK that no registry
// serves): WeChat opens the app's wxapi.WXPayEntryActivity with the pay result; it is handled as the
// WeChat callback activity handles any answer.
package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
