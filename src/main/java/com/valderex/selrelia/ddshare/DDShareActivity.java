/*
 * Receives the DDShare SDK's result for a login or share that was started elsewhere in the app,
 * and relays it to Flutter. onCreate builds the SDK API with the plugin's APP_ID and hands it the
 * launching intent, and the SDK then calls back onReq or onResp on this activity. onResp sorts the
 * response into a login or a share result and packs the error code, message, state and auth code
 * into a JSON string. It then posts that string to the plugin's static event sink on the main
 * thread and finishes. Each lifecycle callback is wrapped in ActivityInfo trace calls.
 */
package com.valderex.selrelia.ddshare;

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
    /**
     * Created only when APP_ID is non-empty, and stays null otherwise.
     */
    private IDDShareApi mIDDShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        Log.d("haover","onCreate==========>");
        try{
            // With an empty APP_ID no API is built and nothing is dispatched, so neither callback
            // runs. Any exception from creating the API or dispatching the intent is logged and
            // swallowed.
            if(!TextUtils.isEmpty(YingziFlutterDdloginPlugin.APP_ID)){
                mIDDShareApi = DDShareApiFactory.createDDShareApi(this, YingziFlutterDdloginPlugin.APP_ID, false);
                mIDDShareApi.handleIntent(getIntent(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("haover","e===========>"+e.toString());
        }
        ActivityInfo.endTraceActivity(getClass().getName());

    }

    /**
     * Requests from the SDK are only logged.
     */
    @Override
    public void onReq(BaseReq req) {
        Log.d("haover","onReq=============>");
    }

    /**
     * The login path is taken only when the type is 100 and the object really is a SendAuth.Resp.
     * Success (0) sends the code, a cancel (-2) sends an empty code and message, and any other
     * code sends mErrStr. Example: code 0, state "s" and auth code "x" give
     * {"errCode":0,"errMsg":"","state":"s","authCode":"x"} with TYPE_LOGIN.
     */
    @Override
    public void onResp(BaseResp resp) {
        final int errorCode = resp.mErrCode;
        Log.d("haover","errorCode==========>"+errorCode);
        Log.d("haover","errMsg==========>");
        if(resp.getType() == 100 && resp instanceof SendAuth.Resp) {

            String callBackData = "";
            String msg = "";
            switch (errorCode) {
                case 0: // success
                    callBackData = ((SendAuth.Resp) resp).code;
                    break;
                case -2: // cancelled by user
                    break;
                default:
                    msg = resp.mErrStr;
                    break;
            }
            callBackToFlutter(DDCallBackFlutterBean.TYPE_LOGIN,toJsonString(errorCode,msg,((SendAuth.Resp) resp).state,callBackData));
        }else{
            String msg = "";
            switch (errorCode) {
                case 0: // success
                case -2: // cancelled by user
                    break;
                default:
                    msg = resp.mErrStr;
                    break;
            }
            // On the share path, state and code are passed through whatever the error code is, and
            // both are empty when the response is not a SendAuth.Resp.
            String state = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).state : "";
            String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : "";
            callBackToFlutter(DDCallBackFlutterBean.TYPE_SHARE,toJsonString(errorCode,msg,state,code));
        }
        // The activity finishes right after posting, and the posted runnable still runs later on
        // the main thread.
        finish();
    }

    /**
     * putOpt skips a key whose value is null, so a null state or code leaves that key out of the
     * JSON. Any JSON failure returns an empty string instead of throwing.
     */
    private String toJsonString(int errorCode,String msg,String state,String code){
        try {
            JSONObject json = new JSONObject();
            json.putOpt("errCode",errorCode);
            json.putOpt("errMsg",msg);
            json.putOpt("state",state);
            json.putOpt("authCode",code);
            String mJsonString=null;
            if (!(json instanceof JSONObject)) {
                mJsonString =json.toString();
            } else {
                mJsonString = JSONObjectInstrumentation.toString(json);
            }

            return mJsonString;
        }catch (Exception e){

        }
        return "";
    }

    /**
     * Delivery moves to the main thread through HandlerUtil. If sEvents is null when the runnable
     * runs, the result is dropped without notice.
     */
    private void callBackToFlutter(final int type, final String message){

        HandlerUtil.postMainThread(new Runnable() {
            @Override
            public void run() {
                if(YingziFlutterDdloginPlugin.sEvents != null) {
                    DDCallBackFlutterBean data = new DDCallBackFlutterBean();
                    data.type = type;
                    data.message = message;
                    YingziFlutterDdloginPlugin.sEvents.success(MapUtil.deepToMap(data));
                }
            }
        });
    }
    /**
     * The super call runs before ActivityInfo records the finish.
     */
    @Override
    public void finish() {

        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    /**
     * A new intent is passed only to PushAutoTrackHelper and not to handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }
    /**
     * Pause, restart, resume and start each call their ActivityInfo begin hook before super and
     * the matching end hook after it.
     */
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

        // The stop is recorded only after super.onStop returns.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
