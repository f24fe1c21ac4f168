/*
 * Receives a DingTalk share-SDK callback intent, turns the response into a JSON string and
 * forwards it to Flutter as a login or share event. onCreate hands the launching intent to an
 * IDDShareApi built from the plugin's APP_ID, with this activity as the handler that responses are
 * delivered to. onResp picks the event type, builds the JSON through toJsonString, passes it to
 * callBackToFlutter and then finishes. The event is posted to the main thread and sent to the
 * plugin's static sEvents sink only if one is set when it runs. The lifecycle overrides wrap the
 * superclass calls in ActivityInfo calls.
 */
package com.valderex.daduhebreeding.ddshare;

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
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        Log.d("haover", "onCreate==========>");
        // Any failure while creating the API or handling the intent is only logged, and the
        // activity stays open.
        try {
            // With a null or empty APP_ID no API is created and handleIntent is skipped, so this
            // intent is never handed to a handler and nothing here calls finish.
            if (!TextUtils.isEmpty(YingziFlutterDdloginPlugin.APP_ID)) {
                mIDDShareApi = DDShareApiFactory.createDDShareApi(this, YingziFlutterDdloginPlugin.APP_ID, false);
                mIDDShareApi.handleIntent(getIntent(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("haover", "e===========>" + e.toString());
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("haover", "onReq=============>");
    }


    @Override
    public void onResp(BaseResp resp) {
        int errorCode = resp.mErrCode;
        Log.d("haover", "errorCode==========>" + errorCode);
        String errMsg = "";
        Log.d("haover", "errMsg==========>");
        String authCode = "";
        // Only a response of type 100 that is also a SendAuth.Resp counts as login; every other
        // response, auth or not, goes out as a share event.
        if (resp.getType() == 100 && resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Only code 0 carries the auth code, and only codes other than 0 and -2 carry mErrStr;
            // a cancel (-2) sends empty errMsg and authCode along with the state.
            switch (errorCode) {
                // success
                case 0:
                    authCode = authResp.code;
                    break;
                // user cancelled
                case -2:
                    break;
                default:
                    errMsg = resp.mErrStr;
                    break;
            }
            callBackToFlutter(DDCallBackFlutterBean.TYPE_LOGIN, toJsonString(errorCode, errMsg, authResp.state, authCode));
        } else {
            // A SendAuth.Resp of another type still supplies state and code here; for any other
            // response both are null, and putOpt then leaves those keys out.
            SendAuth.Resp authResp = resp instanceof SendAuth.Resp ? (SendAuth.Resp) resp : null;
            switch (errorCode) {
                // success
                case 0:
                    break;
                // user cancelled
                case -2:
                    break;
                default:
                    errMsg = resp.mErrStr;
                    break;
            }
            callBackToFlutter(DDCallBackFlutterBean.TYPE_SHARE, toJsonString(errorCode, errMsg,
                    authResp != null ? authResp.state : null, authResp != null ? authResp.code : null));
        }
        // Finishing here closes the activity while the event is still queued on the main thread.
        finish();
    }

    /**
     * putOpt skips null values, so errCode -2, errMsg "", state null and authCode null give an
     * object holding only errCode and errMsg. Any exception gives an empty string.
     */
    private String toJsonString(int errCode, String errMsg, String state, String authCode) {
        String data = "";
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("errCode", errCode);
            obj.putOpt("errMsg", errMsg);
            obj.putOpt("state", state);
            obj.putOpt("authCode", authCode);
            data = JSONObjectInstrumentation.toString(obj);
            return data;
        } catch (Exception e) {
            data = "";
        }
        return data;
    }

    private void callBackToFlutter(final int type, final String message) {
        // sEvents is read when the runnable runs, not when it is posted, so the event is dropped
        // if the Flutter listener is gone by then.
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
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later intent goes only to the push tracking helper and is not passed to handleIntent.
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(getClass().getName());
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(getClass().getName());
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        // Unlike the other overrides, the tracking call comes after the superclass call and takes
        // no class name.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
