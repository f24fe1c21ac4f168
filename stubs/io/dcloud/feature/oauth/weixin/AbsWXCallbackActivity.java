// Stand-in for the DCloud offline SDK's WeChat callback activity (a vendor SDK that no registry
// serves): WeChat opens the app's wxapi.WXEntryActivity with its answer; this hands the intent to the
// WeChat SDK, records and prints the request or response it carries, and closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class AbsWXCallbackActivity extends Activity implements IWXAPIEventHandler {
    /** The responses handled, oldest first. */
    public static final List<BaseResp> RESPONSES = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this)) {
            System.out.println("<> " + getClass().getName() + ": not a WeChat message");
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        System.out.println("<> " + getClass().getName() + " WeChat request type " + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        RESPONSES.add(resp);
        System.out.println("<> " + getClass().getName() + " WeChat response type " + resp.getType()
                + " errCode " + resp.errCode + (resp.errStr == null ? "" : " " + resp.errStr));
    }
}
