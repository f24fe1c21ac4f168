/*
 * Holds an app's identity (ID, version, name, channel, type and environment) for Gson, which maps
 * each field to a short JSON key such as "ai" or "aes"; toString gives a readable dump.
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

public class AppInfoBean {

    /**
     * 应用ID
     */
    @SerializedName(value = "ai")
    public String appId;

    /**
     * 应用版本
     */
    @SerializedName(value = "av")
    public String appVersion;

    /**
     * 应用名称
     */
    @SerializedName(value = "an")
    public String appName;

    /**
     * 渠道标识
     */
    @SerializedName(value = "ci")
    public String channelId;

    /**
     * 应用类型
     */
    @SerializedName(value = "at")
    public int mAppType;

    /**
     * 应用环境
     */
    @SerializedName(value = "aes")
    public String mAppEnvironmentStr;

    /**
     * Appends all six fields in declaration order with no separator between entries, so the output
     * reads like appId='a'appVersion='1'; the int mAppType is also wrapped in quotes.
     */
    @Override
    public String toString()
    {
        return "AppInfoBean{" +
                "appId='" + appId + '\'' +
                "appVersion='" + appVersion + '\'' +
                "appName='" + appName + '\'' +
                "channelId='" + channelId + '\'' +
                "mAppType='" + mAppType + '\'' +
                "mAppEnvironmentStr='" + mAppEnvironmentStr + '\'' +
                '}';
    }
}
