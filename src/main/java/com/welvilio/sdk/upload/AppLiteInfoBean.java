/*
 * Holds the app identity fields of an upload request; Gson writes each public field under a short
 * JSON key, so the app block stays compact.
 */
package com.welvilio.sdk.upload;

import com.google.gson.annotations.SerializedName;

public class AppLiteInfoBean {

    @SerializedName("ai")
    public String appId;

    @SerializedName("av")
    public String appVersion;

    @SerializedName("an")
    public String appName;

    @SerializedName("ci")
    public String channelId;

    /**
     * Serialized as a JSON number rather than a string.
     */
    @SerializedName("at")
    public int appType;

    @Override
    public String toString() {
        return "AppLiteInfoBean{"
                + "appId='" + appId + "'"
                + "appVersion='" + appVersion + "'"
                + "appName='" + appName + "'"
                + "channelId='" + channelId + "'"
                + "mAppType='" + appType + "'"
                + "}";
    }
}
