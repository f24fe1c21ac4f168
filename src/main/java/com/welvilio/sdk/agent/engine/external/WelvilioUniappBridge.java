/*
 * Receives JSON text from a script host and turns it into monitoring events. Each public static
 * method first logs the raw payload at error level, then parses it with the shared Gson instance
 * into a JS error or route change bean and hands that bean to the matching reporter. Any Throwable
 * from parsing or reporting is caught and logged, so a malformed payload never reaches the caller.
 */
package com.welvilio.sdk.agent.engine.external;

import android.text.TextUtils;

import com.welvilio.sdk.agent.business.entity.JSErrorEventInfoBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.f1.RouteChangeReporter;
import com.welvilio.sdk.jsbridge.JsErrorReporter;
import com.welvilio.sdk.s1.SdkLogger;

public class WelvilioUniappBridge {
    private static final String TAG = "WelvilioUniappBridge";

    public static  void reportJsError(String json) {
        SdkLogger.getInstance().error( "%s reportJsError:%s",TAG, json);
        // Null and empty payloads stop here after logging, whereas reportRouteChange rejects only
        // null.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try{
            JSErrorEventInfoBean jsErrorEventInfoBean =  com.welvilio.sdk.common.gson.GsonHolder.getGson().fromJson(json,JSErrorEventInfoBean.class) ;
            JsErrorReporter.getInstance().report(jsErrorEventInfoBean);
        }catch (Throwable e){
            SdkLogger.getInstance().error( "%s reportJsErrorError:%s",TAG, e.toString());
        }
    }
    public static  void reportRouteChange(String json) {
        SdkLogger.getInstance().error("%s reportRouteChange:%s",TAG,json);
        // Only null is rejected, so an empty string still reaches Gson, which returns null for
        // empty input.
        if(json == null){
            return ;
        }
        try {
            RouteChangeReporter.report(com.welvilio.sdk.common.gson.GsonHolder.getGson().fromJson(json,RouteChangeEventBean.class));
        }catch (Throwable e){
            SdkLogger.getInstance().error("%s reportRouteChangeError:%s",TAG, e.toString());
        }
    }
    public static void reportJsError(String error, String type){
        SdkLogger.getInstance().error( "%s reportJsError:%s  ,type:%s",TAG, error,type);
        if (TextUtils.isEmpty(error)) {
            return;
        }
        try{
            JSErrorEventInfoBean jsErrorEventInfoBean =  com.welvilio.sdk.common.gson.GsonHolder.getGson().fromJson(error, JSErrorEventInfoBean.class) ;
            // A non-empty type replaces whatever type the parsed JSON carried.
            if(!TextUtils.isEmpty(type)){
                // keep only the last dot-separated segment of the type
                String[] arr = type.split("\\.");
                // Example: "a.b.TypeError" splits into three segments and yields "TypeError", and
                // a type with no dot keeps its whole text. A type made only of dots splits to an
                // empty array, so the raw type is kept.
                jsErrorEventInfoBean.type = arr.length == 0 ? type : arr[arr.length-1];
            }
            JsErrorReporter.getInstance().report(jsErrorEventInfoBean);
        }catch (Throwable e){
            SdkLogger.getInstance().error( "%s reportJsErrorError:%s",TAG, e.toString());
        }
    }
}
