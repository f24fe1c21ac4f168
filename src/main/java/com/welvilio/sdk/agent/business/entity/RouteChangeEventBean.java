/*
 * Holds one route change from a JS app. Gson writes and reads each field under the short key in
 * its SerializedName, so that key, not the Java name, is what the JSON carries.
 */
package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The info of a route change in a JS app.
 */
public class RouteChangeEventBean {
    @SerializedName("al")
    public String alias;
    @SerializedName("d")
    public long duration;
    @SerializedName("fu")
    public String fromUrl;
    @SerializedName("fw")
    public String framework;
    @SerializedName("ic")
    public boolean isCustom;
    @SerializedName("pt")
    public String path;
    @SerializedName("pu")
    public String pageUrl;
    @SerializedName("rt")
    public String root;
    @SerializedName("sta")
    public int status;
    @SerializedName("tu")
    public String toUrl;
}
