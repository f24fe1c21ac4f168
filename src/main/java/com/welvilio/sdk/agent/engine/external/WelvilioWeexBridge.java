/*
 * Weex module whose @JSMethod methods, each declared with uiThread false, forward monitoring calls
 * from script to the static Welvilio API. Start options (config address, app version, channel,
 * device ID, drop-frame time, SDK headers, business headers, custom-launch and mPaaS flags) are
 * only buffered in fields by their setters. They take effect when startWithAppID passes them to
 * the Welvilio builder, so those setters have to run before it. Other calls act at once. Route and
 * network reports arrive as loose maps, and the getXxxValueFromMap helpers coerce each value
 * before it is packed into a bean.
 */
package com.welvilio.sdk.agent.engine.external;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.welvilio.sdk.agent.Welvilio;
import com.welvilio.sdk.agent.business.entity.NetworkCustomEventBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.f1.RouteChangeReporter;
import com.welvilio.sdk.s1.LogWriter;
import com.welvilio.sdk.s1.SdkLogger;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelvilioWeexBridge extends WXModule {
    private final LogWriter mLog = SdkLogger.getInstance();
    /**
     * The holder class creates the shared instance lazily on the first getInstance call, using
     * class initialization for thread safety. Options set through one instance are not visible to
     * any other instance of this class.
     */
    private static class SingletonHolder {
        private static final WelvilioWeexBridge INSTANCE = new WelvilioWeexBridge();
    }

    public static WelvilioWeexBridge getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Buffered start options: each keeps its Java default (null, 0 or false) when its setter is
     * never called, and that default is what startWithAppID passes on.
     */
    private boolean mPaasUsed;
    private Map<String, String> mRequestHeadersMap;
    private String[] mCustomBusinessHeaders;
    private String configAddress;

    private String appVersion, channelID, deviceID;
    private int dropFrameTime;
    private boolean useCustomLaunch;

    /**
     * Returned synchronously to the script because the method runs off the UI thread.
     */
    @JSMethod(uiThread = false)
    public String SDKVersion() {
        return Welvilio.getSdkVersion();
    }

    @JSMethod(uiThread = false)
    public String deviceID() {
        // Reads the SDK's own device ID; it does not return the value buffered by setDeviceID.
        return Welvilio.getDeviceID();
    }
    /**
     * Converts the value's text to int, cutting at the first dot, so 12.9 gives 12 and -3.5 gives
     * -3. A missing key, a null value, non-numeric text, an int overflow or a null map all give 0
     * because exceptions are swallowed. A double printed in exponent form, such as "1.0E10", is
     * cut to "1".
     */
    public int getIntValueFromMap(HashMap<String, Object> map,String key){
        int ret = 0;
        try {
            Object section =  map.get(key);
            if(section != null){
                String temp = section.toString();
                // drop any fractional part before parsing
                if(temp.contains(".")){
                    temp = temp.substring(0,temp.indexOf("."));
                }
                ret =  Integer.parseInt(temp);
            }
        }catch (Exception e){

        }
        return ret;
    }

    /**
     * Same truncation and fallback to 0 as getIntValueFromMap, but parses as long. A double that
     * prints in exponent form still loses everything after its first dot, for example "1.7E12"
     * becomes 1.
     */
    public long getLongValueFromMap(HashMap<String, Object> map,String key){
        long  ret = 0;
        try {
            Object section =  map.get(key);
            if(section != null){
                String temp = section.toString();
                // drop any fractional part before parsing
                if(temp.contains(".")){
                    temp = temp.substring(0,temp.indexOf("."));
                }
                ret =  Long.parseLong(temp);
            }
        }catch (Exception e){

        }
        return ret;
    }

    /**
     * Has no try, unlike the numeric helpers. A non-string value is returned through toString, so
     * the number 8080 becomes "8080", and a missing key or null value gives null.
     */
    public String getStringValueFromMap(HashMap<String, Object> map, String key){
        Object section =  map.get(key);
        if(section != null){
            return section.toString();
        }
        return null;
    }
    @JSMethod(uiThread = false)
    public void recordCustomLaunchEnd() {
        Welvilio.recordCustomLaunchEnd();
    }

    /**
     * Expects a map holding a fastjson JSONObject under "v" with abbreviated route fields, plus an
     * "ent" value read as a long. A missing "v", any failed cast or any other Throwable ends the
     * call silently with nothing reported.
     */
    @JSMethod(uiThread = false)
    public void reportRouteInfo(Map<String,Object> routeInfo){

        try
        {
            // A Map that is not a HashMap fails this cast and is swallowed by the catch below.
            HashMap<String, Object> map = (HashMap)routeInfo;
            if (map == null)
                return ;
            JSONObject jsonObject = null;
            if(map.containsKey("v"))
            {
                jsonObject = (JSONObject)map.get("v");
            }
            if(jsonObject == null){
                return ;
            }
            RouteChangeEventBean eventInfo = new RouteChangeEventBean();
            // ent is not stored on the bean; it travels beside the bean inside
            // RouteChangeWeexData.
            long ent = getLongValueFromMap(map, "ent");
            mLog.error("reportRouteInfo ent="+ent);
            // Each short key maps to one bean field, and fastjson's getters return null for keys
            // that are absent.
            eventInfo.alias = jsonObject.getString("al");
            eventInfo.duration = jsonObject.getLong("d");
            eventInfo.fromUrl = jsonObject.getString("fu");
            eventInfo.framework = jsonObject.getString("fw");
            eventInfo.isCustom = jsonObject.getBoolean("ic");
            eventInfo.path = jsonObject.getString("pt");
            eventInfo.pageUrl = jsonObject.getString("pu");
            eventInfo.root = jsonObject.getString("rt");
            eventInfo.status =  jsonObject.getInteger("sta");
            eventInfo.toUrl =  jsonObject.getString("tu");
            RouteChangeReporter.report(new RouteChangeWeexData(ent,eventInfo));
        }catch (Throwable e){

        }
    }

    @JSMethod(uiThread = false)
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @JSMethod(uiThread = false)
    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    @JSMethod(uiThread = false)
    public void setConfigAddress(String configAddress) {
        this.configAddress = configAddress;
    }

    /**
     * A null array is ignored, so a previously set value stays in place.
     */
    @JSMethod(uiThread = false)
    public void setCustomBusinessHeaders(String[] customBusinessHeaders) {
        if (customBusinessHeaders == null) {
            return;
        }
        this.mCustomBusinessHeaders = customBusinessHeaders;
    }

    @JSMethod(uiThread = false)
    public void setCustomEvent(String eventName, String eventDomain, String eventResult, String eventDescription, Map<String, Object> eventInfo) {
        if (eventInfo != null) {
            Welvilio.setCustomEventWithLabel(eventName, eventDomain, eventResult, eventDescription, eventInfo);
        } else {
            Welvilio.setCustomEventWithLabel(eventName, eventDomain, eventResult, eventDescription);
        }
    }

    @JSMethod(uiThread = false)
    public void setCustomEventEnd(String eventName, String eventDomain, String eventResult, String eventDescription, Map<String, Object> eventInfo) {
        // Same null-based overload choice as setCustomEvent, but any Throwable is swallowed
        // without logging.
        try {
            if (eventInfo != null) {
                Welvilio.setCustomEventEnd(eventName, eventDomain, eventResult, eventDescription, eventInfo);
            } else {
                Welvilio.setCustomEventEnd(eventName, eventDomain, eventResult, eventDescription);
            }
        } catch (Throwable e) {

        }
    }
    @JSMethod(uiThread = false)
    public void setCustomEventStart(String eventName, String eventDomain, String eventResult, String eventDescription, Map<String, Object> eventInfo) {
        try {
            if (eventInfo != null) {
                Welvilio.setCustomEventStart(eventName, eventDomain, eventResult, eventDescription, eventInfo);
            } else {
                Welvilio.setCustomEventStart(eventName, eventDomain, eventResult, eventDescription);
            }
        } catch (Throwable e) {

        }
    }
    @JSMethod(uiThread = false)
    public void setCustomException(String exceptionName, String exceptionFullPath, String exceptionDesc) {
        Welvilio.setCustomException(exceptionName, exceptionFullPath, exceptionDesc);
    }

    @JSMethod(uiThread = false)
    public void setCustomLog(String tag, String logText) {
        Welvilio.setCustomLog(tag, logText);
    }

    @JSMethod(uiThread = false)
    public void setCustomMethodEnd(String aspectName, String methodName) {
        Welvilio.setCustomMethodEnd(aspectName, methodName);
    }

    @JSMethod(uiThread = false)
    public void setCustomMethodStart(String aspectName, String methodName) {
        Welvilio.setCustomMethodStart(aspectName, methodName);
    }

    @JSMethod(uiThread = false)
    public void setCustomMetric(String metricName, double metricValue, String metricUnit) {
        // BigDecimal.toPlainString avoids exponent notation, so the fraction can be cut as text:
        // 3.99 gives 3, 1.0E10 gives "10000000000", and -2.5 gives -2. NaN or infinity makes
        // valueOf throw and values beyond long range make parseLong throw; either way the error is
        // logged and no metric is sent.
        try {
            String temp = BigDecimal.valueOf(metricValue).toPlainString();
            if(temp.contains(".")){
                temp = temp.substring(0,temp.indexOf("."));
            }
            long metric = Long.parseLong(temp);
            Welvilio.setCustomMetric(metricName, metric, metricUnit);
        }catch (Throwable e) {
            SdkLogger.getInstance().exception( "setCustomMetric error ", e);
        }
    }

    @JSMethod(uiThread = false)
    public void setCustomNetwork(Map<String,Object> map) {
        // This cast sits before the try, so a Map that is not a HashMap throws to the caller
        // instead of being logged.
        HashMap<String, Object> networkInfo = (HashMap)map;
        if (networkInfo == null)
            return;
        try
        {
            NetworkCustomEventBean.ProtocolType protocol = null;
            String requestUrl = getStringValueFromMap(networkInfo, "requestUrl");
            // Numeric codes map to enum values. Codes 4, 8 and 9, any other unlisted code, and a
            // missing key (read as 0) all fall to OTHER.
            int protocolType = getIntValueFromMap(networkInfo, "protocolType");
            switch (protocolType) {
                case 1:
                    protocol = NetworkCustomEventBean.ProtocolType.HTTP;
                    break;
                case 2:
                    protocol = NetworkCustomEventBean.ProtocolType.HTTPS;
                    break;
                case 3:
                    protocol = NetworkCustomEventBean.ProtocolType.HTTP2;
                    break;
                case 5:
                    protocol = NetworkCustomEventBean.ProtocolType.WEBSOCKET;
                    break;
                case 6:
                    protocol = NetworkCustomEventBean.ProtocolType.WEBSOCKETSSL;
                    break;
                case 7:
                    protocol = NetworkCustomEventBean.ProtocolType.TCP;
                    break;
                case 10:
                    protocol = NetworkCustomEventBean.ProtocolType.UDP;
                    break;
                case 11:
                    protocol = NetworkCustomEventBean.ProtocolType.QUIC;
                    break;
                default:
                    protocol = NetworkCustomEventBean.ProtocolType.OTHER;
                    break;
            }
            String targetIp = getStringValueFromMap(networkInfo, "targetIp");
            int targetPort =  getIntValueFromMap(networkInfo, "targetPort");
            NetworkCustomEventBean.HttpMethod method = null;
            Map<String, String> requestHeaderMap = null;

            Object requestHeaderObjMap = networkInfo.get("requestHeader");
            // The header value is turned back into text and reparsed with fastjson, so it must
            // print as JSON, such as a JSON string or a JSONObject. Otherwise the parse throws and
            // the whole report is dropped and logged. Entries with null values are skipped, and
            // the rest are stored through toString.
            if(networkInfo.containsKey("requestHeader") && requestHeaderObjMap != null)
            {
                Map<String,Object> requestheader = JSON.parseObject(requestHeaderObjMap.toString(), new TypeReference<Map<String, Object>>() {});
                if(requestheader != null)
                {
                    requestHeaderMap = new HashMap<String, String>();
                    for (Map.Entry<String, Object> entry : requestheader.entrySet())  {
                        if(entry.getValue() == null){
                            continue;
                        }
                        requestHeaderMap.put(entry.getKey(),entry.getValue().toString());
                    }
                }
            }

            Map<String, String> responseHeaderMap = null;
            Object responseHeaderObjMap = networkInfo.get("responseHeader");
            // Response headers follow the same parse, skip-null and stringify steps as request
            // headers.
            if(networkInfo.containsKey("responseHeader") && responseHeaderObjMap != null)
            {
                Map<String,Object> responseheader = JSON.parseObject(responseHeaderObjMap.toString(), new TypeReference<Map<String, Object>>() {});
                if(responseheader != null)
                {
                    responseHeaderMap = new HashMap<String, String>();
                    for (Map.Entry<String, Object> entry : responseheader.entrySet())  {
                        if(entry.getValue() == null){
                            continue;
                        }
                        responseHeaderMap.put(entry.getKey(),entry.getValue().toString());
                    }
                }
            }
            String httpMethod=getStringValueFromMap(networkInfo, "method");
            // The method text is compared case-sensitively with each enum's value() in turn: GET,
            // POST, HEAD, OPTIONS, PUT, DELETE, TRACE, then CONNECT. No match, including a missing
            // key, leaves method null.
            NetworkCustomEventBean.HttpMethod httpmethod =NetworkCustomEventBean.HttpMethod.GET;

            if(TextUtils.equals(httpMethod, httpmethod.value())) {
                method = httpmethod;
            } else {
                httpmethod =NetworkCustomEventBean.HttpMethod.POST;
                if(TextUtils.equals(httpMethod, httpmethod.value())) {
                    method = httpmethod;
                }else {
                    httpmethod =NetworkCustomEventBean.HttpMethod.HEAD;
                    if(TextUtils.equals(httpMethod, httpmethod.value())) {
                        method = httpmethod;
                    }else {
                        httpmethod =NetworkCustomEventBean.HttpMethod.OPTIONS;
                        if(TextUtils.equals(httpMethod, httpmethod.value())) {
                            method = httpmethod;
                        }
                        else {
                            httpmethod =NetworkCustomEventBean.HttpMethod.PUT;
                            if(TextUtils.equals(httpMethod, httpmethod.value())) {
                                method = httpmethod;
                            }
                            else {
                                httpmethod =NetworkCustomEventBean.HttpMethod.DELETE;
                                if(TextUtils.equals(httpMethod, httpmethod.value())) {
                                    method = httpmethod;
                                }
                                else {
                                    httpmethod =NetworkCustomEventBean.HttpMethod.TRACE;
                                    if(TextUtils.equals(httpMethod, httpmethod.value())) {
                                        method = httpmethod;
                                    }
                                    else if(TextUtils.equals(httpMethod, NetworkCustomEventBean.HttpMethod.CONNECT.value())) {
                                        method = NetworkCustomEventBean.HttpMethod.CONNECT;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            String resourceType =getStringValueFromMap(networkInfo, "resourceType");
            // Timings and sizes go through the int helper, so a missing or unparseable value
            // becomes 0 and fractions are truncated. The map keys differ from the local names; for
            // example, dnsTime feeds resolveTimeUs and ssltimeUs feeds sslTimeUs.
            int resolveTimeUs =  getIntValueFromMap(networkInfo, "dnsTime");
            int connectTimeUs = getIntValueFromMap(networkInfo, "connectTime");
            int sslTimeUs =  getIntValueFromMap(networkInfo, "ssltimeUs");
            int sendTimeUs =  getIntValueFromMap(networkInfo, "requestTimeUs");
            int waitTimeUs =  getIntValueFromMap(networkInfo, "responseTimeUs");
            int receiveTimeUs = getIntValueFromMap(networkInfo, "downloadTimeUs");
            int sendDatalen = getIntValueFromMap(networkInfo, "requestDataSize");
            int recvDatalen = getIntValueFromMap(networkInfo, "responseDataSize");
            int i = 0;
            List<String> cnames = new ArrayList<>();
            Object cnamesObj = networkInfo.get("cnames");
            // cnames is reparsed from its text as a JSON array and each element is read with
            // getString. A missing or null value leaves an empty list rather than null.
            if(networkInfo.containsKey("cnames") && cnamesObj != null){
                JSONArray cnamesArray =  JSONArray.parseArray(cnamesObj.toString());
                if(cnamesArray != null){
                    for(i = 0; i < cnamesArray.size(); i++){
                        String cname = cnamesArray.getString(i);
                        cnames.add(cname);
                    }
                }
            }
            // Arguments are positional: recvDatalen comes before protocol and sendDatalen after
            // resourceType. The null, 0, null slots are filled with values this bridge does not
            // collect.
            NetworkCustomEventBean networkCustomEventBean = new NetworkCustomEventBean(requestUrl, method, targetIp, targetPort, resolveTimeUs, connectTimeUs, sslTimeUs, sendTimeUs, waitTimeUs, receiveTimeUs, recvDatalen, protocol, requestHeaderMap, responseHeaderMap, null, 0, null, resourceType, sendDatalen, cnames);
            Welvilio.setCustomNetwork(networkCustomEventBean);
        }catch (Throwable e){
            mLog.exception("setCustomNetwork",e);
        }
    }

    @JSMethod(uiThread = false)
    public void setCustomPageEnd(String pageName,String domain){
        Welvilio.setCustomPageEnd(pageName,domain);
    }
    @JSMethod(uiThread = false)
    public void setCustomPageStart(String pageName,String domain){
        Welvilio.setCustomPageStart(pageName,domain);
    }

    /**
     * Only buffered for startWithAppID; deviceID() reads a different source.
     */
    @JSMethod(uiThread = false)
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    @JSMethod(uiThread = false)
    public void setDropFrameTime(int dropFrameTime) {
        this.dropFrameTime = dropFrameTime;
    }

    @JSMethod(uiThread = false)
    public void setExtraInfo(Map<String, Object> extra) {
        // A null map is ignored rather than forwarded.
        if (extra == null) {
            return;
        }
        Welvilio.setExtraInfo(extra);
    }

    @JSMethod(uiThread = false)
    public void setRequestExtraInfo(String header, String key, String value) {
        Welvilio.setRequestExtraInfo(header,key,value);
    }

    @JSMethod(uiThread = false)
    public void setSDKRequestHeaders(Map<String, String> requestHeaders) {
        // The map reference is kept as passed and handed to the builder when startWithAppID runs.
        this.mRequestHeadersMap = requestHeaders;
    }

    @JSMethod(uiThread = false)
    public void setUserID(String userID) {
        // The user ID is logged at error level before it is forwarded.
        mLog.error("weex setUserID:\n%s",userID);
        Welvilio.setUserID(userID);
    }

    @JSMethod(uiThread = false)
    public void startWithAppID(String appId) {
        // The configuration is built from whatever the setters have stored up to this call.
        // Options set afterwards are not included in this start.
        Welvilio.withAppID(appId)
                .withConfigAddress(configAddress)
                .withAppVersion(appVersion)
                .withChannelID(channelID)
                .withDeviceID(deviceID)
                .withDropFrameTime(dropFrameTime)
                .withUsemPaas(mPaasUsed)
                .withSDKRequestHeaders(mRequestHeadersMap)
                .withCustomBusinessHeaders(mCustomBusinessHeaders)
                .withUseCustomLaunch(useCustomLaunch)
                .start();
    }

    @JSMethod(uiThread = false)
    public void useCustomLaunch(boolean useCustomLaunch) {
        this.useCustomLaunch = useCustomLaunch;
    }

    @JSMethod(uiThread = false)
    public void useMpaas(boolean usedMpaas) {
        this.mPaasUsed = usedMpaas;
    }
}
