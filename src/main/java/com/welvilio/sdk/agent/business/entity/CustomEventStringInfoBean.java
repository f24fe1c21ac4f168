package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.welvilio.sdk.w0.JsonTextAdapter;

public class CustomEventStringInfoBean extends CustomEventInfoBean {

    /**
     * Gson reads and writes "info" through JsonTextAdapter, not its default string handling.
     * Changes to JsonTextAdapter change this field's JSON shape.
     */
    @SerializedName(value = "info")
    @JsonAdapter(JsonTextAdapter.class)
    public String info;

    @Override
    public String toString()
    {
        return "CustomEventStringInfoBean{" +
                "info='" + info + '\'' +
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
