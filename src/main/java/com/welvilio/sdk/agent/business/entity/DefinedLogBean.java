/*
 * A log record carrying a start time, a text field and a member string, which Gson maps to "st",
 * "di" and "mi".
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

public class DefinedLogBean {
    /**
     * A primitive long, so it reads as 0 when unset or missing from the JSON.
     */
    @SerializedName(value = "st")
    public long mStartTimeUs;

    @SerializedName(value = "di")
    public String mDefineInfo;

    @SerializedName(value = "mi")
    public String mMemberId;

    @Override
    public String toString() {
        return "DefinedLogBean{" +
                "mStartTimeUs=" + mStartTimeUs +
                ", mDefineInfo='" + mDefineInfo + '\'' +
                ", mMemberId='" + mMemberId + '\'' +
                '}';
    }
}
