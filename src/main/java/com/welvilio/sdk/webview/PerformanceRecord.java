package com.welvilio.sdk.webview;

/**
 * A webview page's timing record as JSON, with the time it was taken.
 */
public class PerformanceRecord {
    private final String json;
    private final long startTime;

    public PerformanceRecord(String json, long startTime) {
        this.json = json;
        this.startTime = startTime;
    }

    public String getJson() {
        return json;
    }

    public long getStartTime() {
        return startTime;
    }
}
