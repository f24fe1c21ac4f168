/*
 * Adds a string-to-string map to the inherited CustomEventInfoBean fields, so that Gson writes
 * "info" as a nested JSON object.
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class CustomEventMapInfoBean extends CustomEventInfoBean {
    /**
     * Each map entry becomes one member of the "info" object.
     */
    @SerializedName(value = "info")
    public Map<String, String> info;

    /**
     * Prints the map first, then the inherited fields.
     */
    @Override
    public String toString()
    {
        return "CustomEventMapInfoBean{" +
                "info=" + info +
                ", mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mParam='" + mParam + '\'' +
                ", mType=" + mType +
                ", mDuration=" + mDuration +
                ", mLabel='" + mLabel + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", startTime=" + startTime +
                '}';
    }
}
