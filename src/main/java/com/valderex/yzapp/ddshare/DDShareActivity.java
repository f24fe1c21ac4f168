/*
 * Receives DingTalk share and login results and passes them to the Flutter plugin's event stream.
 * On creation it builds the share API with the plugin's app id and hands it the launching intent.
 * The SDK then calls onResp, which turns the result into a JSON string tagged as login or share,
 * posts it to the main thread and finishes the activity. The lifecycle overrides only wrap the
 * normal calls with start and end trace calls.
 */
package com.valderex.yzapp.ddshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.welvilio.sdk.agent.engine.external.ActivityInfo;
import com.welvilio.sdk.agent.engine.external.JSONObjectInstrumentation;
import com.example.yingzi_flutter_ddlogin.YingziFlutterDdloginPlugin;
import com.example.yingzi_flutter_ddlogin.bean.DDCallBackFlutterBean;
import com.example.yingzi_flutter_ddlogin.util.HandlerUtil;
import com.example.yingzi_flutter_ddlogin.util.MapUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import org.json.JSONObject;

public class DDShareActivity extends Activity implements IDDAPIEventHandler {

    private IDDShareApi mIDDShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        Log.d("haover","onCreate==========>");
        try {
            // With no app id set, no API is created and the intent is not handed on, so neither
            // callback runs.
            if (!TextUtils.isEmpty(YingziFlutterDdloginPlugin.APP_ID)) {
                mIDDShareApi = DDShareApiFactory.createDDShareApi(this, YingziFlutterDdloginPlugin.APP_ID, false);
                // Dispatches the intent's payload back into onReq or onResp on this object.
                mIDDShareApi.handleIntent(getIntent(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("haover","e===========>"+e.toString());
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("haover","onReq=============>");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int errorCode = baseResp.mErrCode;
        Log.d("haover","errorCode==========>"+errorCode);
        // Stays empty unless a failure code replaces it, so success and user cancel both report
        // "".
        String errMsg = "";
        Log.d("haover","errMsg==========>"+errMsg);
        int type = baseResp.getType();
        // 100: auth (login) response; 0: success; -2: cancelled by user
        if (type == 100 && baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            String authCode = "";
            // For example, code 0 sends the auth code with an empty message, -2 sends both empty,
            // and any other code sends the SDK's error string with an empty auth code.
            switch (errorCode) {
                case 0:
                    authCode = resp.code;
                    break;
                case -2:
                    break;
                default:
                    errMsg = baseResp.mErrStr;
                    break;
            }
            callBackToFlutter(DDCallBackFlutterBean.TYPE_LOGIN, toJsonString(errorCode, errMsg, resp.state, authCode));
        } else {
            // Share results are usually not auth responses, so resp is null and no state or code
            // is taken from it.
            SendAuth.Resp resp = baseResp instanceof SendAuth.Resp ? (SendAuth.Resp) baseResp : null;
            String errMsgTemp = errMsg;
            switch (errorCode) {
                case -2:
                case 0:
                    break;
                default:
                    errMsgTemp = baseResp.mErrStr;
                    break;
            }

            // putOpt skips keys whose value is null, so a share result's JSON usually has only
            // errCode and errMsg.
            callBackToFlutter(DDCallBackFlutterBean.TYPE_SHARE, toJsonString(errorCode, errMsgTemp,
                    resp != null ? resp.state : null, resp != null ? resp.code : null));

        }
        // Runs after the callback is posted, not after it is delivered; the activity exists only
        // to receive this one result.
        finish();
    }

    /**
     * Builds {errCode, errMsg, state, authCode}; if building or serialising throws, the caller
     * still gets an empty string rather than an exception.
     */
    private String toJsonString(int errCode, String errMsg, String state, String authCode) {
        String result;
        try {
            JSONObject json = new JSONObject();
            json.putOpt("errCode", errCode);
            json.putOpt("errMsg", errMsg);
            json.putOpt("state", state);
            json.putOpt("authCode", authCode);
            result = JSONObjectInstrumentation.toString(json);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    private void callBackToFlutter(int type, String message) {
        // Delivery happens on the main thread. If the plugin has no active event sink at that
        // time, the result is dropped.
        HandlerUtil.postMainThread(new Runnable() {
            @Override
            public void run() {
                if (YingziFlutterDdloginPlugin.sEvents != null) {
                    DDCallBackFlutterBean bean = new DDCallBackFlutterBean();
                    bean.type = type;
                    bean.message = message;
                    YingziFlutterDdloginPlugin.sEvents.success(MapUtil.deepToMap(bean));
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The trace call runs after the platform finish so the recorded end follows it.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        // Each lifecycle override brackets the super call between a start and an end trace for
        // this class name.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike the other hooks, the stop trace runs only after super and takes no class name.
        ActivityInfo.stopActivity();
    }
}
