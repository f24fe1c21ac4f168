/*
 * Pairs a start time with a class name and an event string, which Gson maps to the keys "st", "c"
 * and "e".
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

public class FunctionBean {

    /**
     * A primitive long, so it stays 0 when "st" is missing from the parsed JSON.
     */
    @SerializedName(value = "st")
    public long mStartTime;

    @SerializedName(value = "c")
    public String mClassName;

    @SerializedName(value = "e")
    public String mEvent;

    @Override
    public String toString() {
        return "FunctionBean{" +
                "mStartTime=" + mStartTime +
                ", mClassName='" + mClassName + '\'' +
                ", mEvent='" + mEvent + '\'' +
                '}';
    }
}
