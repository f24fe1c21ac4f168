/*
 * One string key/value pair that Gson writes as {"k": ..., "v": ...}; toString prints both.
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

public class CustomBusinessBean {

    @SerializedName(value = "k")
    public String mkey;

    @SerializedName(value = "v")
    public String mValue;

    @Override
    public String toString()
    {
        return "CustomBusinessBean{" +
                "mkey='" + mkey + '\'' +
                ", mValue=" + mValue +
                '}';
    }
}
