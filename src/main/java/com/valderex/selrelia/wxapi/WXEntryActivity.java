/*
 * Declares an activity whose behaviour comes wholly from AbsWXCallbackActivity; it adds no code of
 * its own.
 */
package com.valderex.selrelia.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
