/*
 * Gathers one upload payload: session and version strings, two timestamps, the device and app
 * blocks, a user-info map and an event list, each under a short JSON key. The nested beans keep
 * their own short keys inside the same JSON tree, and implementing UploadReq lets the bean be
 * passed wherever that type is expected.
 */
package com.welvilio.sdk.upload;

import com.welvilio.sdk.agent.business.entity.BaseEvent;
import com.welvilio.sdk.agent.business.entity.UserInfoBean;
import com.welvilio.sdk.agent.business.entity.transfer.UploadReq;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class UploadDataRequestBean implements UploadReq {

    // SessionId
    @SerializedName("s")
    public String session;

    // 版本号
    @SerializedName("v")
    public String version;

    //监控的时间戳
    @SerializedName("mt")
    public long monitorTime;

    //配置监控的时间戳
    @SerializedName("cmt")
    public long configMonitorTime;

    //设备信息
    @SerializedName("di")
    public DeviceLiteInfoBean deviceInfo;

    //App信息
    @SerializedName("ai")
    public AppLiteInfoBean appInfo;

    //用户信息
    @SerializedName("ui")
    public Map<String, UserInfoBean> userInfo;

    //事件
    @SerializedName("e")
    public List<BaseEvent> events;

    @Override
    public String toString() {
        // The nested beans, map and list are printed through their own toString, and string
        // concatenation turns any null field into the text null.
        return "UploadDataRequestBean{" +
                "mSession='" + session + '\'' +
                ", mVersion='" + version + '\'' +
                ", mMonitorTime=" + monitorTime +
                ", mConfigMonitorTime=" + configMonitorTime +
                ", mDeviceInfo=" + deviceInfo +
                ", mAppInfo=" + appInfo +
                ", mUserInfoBean=" + userInfo +
                ", mEvents=" + events +
                '}';
    }
}
