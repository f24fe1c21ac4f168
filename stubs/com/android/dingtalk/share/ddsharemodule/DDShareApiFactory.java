// Stand-in for the DingTalk share SDK's factory (the SDK is not served by a registry; DingTalk is a
// sign-in service that is not rebuilt). Its api reads the response the DingTalk app puts in the
// intent it sends to <applicationId>.ddshare.DDShareActivity, as extras: "_dd_resp_type" (int; 100 =
// auth), "_dd_errcode" (int), "_dd_errstr", and for auth "_dd_auth_code", "_dd_auth_state".
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

public class DDShareApiFactory {

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                if (intent == null || handler == null || !intent.hasExtra("_dd_resp_type")) {
                    return false;
                }
                int type = intent.getIntExtra("_dd_resp_type", 0);
                BaseResp resp;
                if (type == SendAuth.TYPE) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("_dd_auth_code");
                    auth.state = intent.getStringExtra("_dd_auth_state");
                    resp = auth;
                } else {
                    resp = new BaseResp(type);
                }
                resp.mErrCode = intent.getIntExtra("_dd_errcode", 0);
                resp.mErrStr = intent.getStringExtra("_dd_errstr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
