/*
 * Declares an activity whose behaviour comes wholly from AbsWXPayCallbackActivity; it adds nothing
 * of its own.
 */
package com.valderex.selrelia.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
