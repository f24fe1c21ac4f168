package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a webview page ("h5") event.
 */
public class H5EventInfoBean {
    public long startTime;
    public boolean isCustom;
    public String mPvid;
    public String mRequestUrl;
    public WebviewPerformanceTiming mWebviewPerformanceTiming;
}
