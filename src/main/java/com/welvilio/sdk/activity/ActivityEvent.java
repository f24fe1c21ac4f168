package com.welvilio.sdk.activity;

/**
 * A lifecycle method of a page: phase 1 when it begins, 0 when it ends.
 */
public class ActivityEvent {
    private final String pageName;
    private final String methodName;
    private final int phase;

    public ActivityEvent(String pageName, String methodName, int phase) {
        this.pageName = pageName;
        this.methodName = methodName;
        this.phase = phase;
    }

    public String getPageName() {
        return pageName;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getPhase() {
        return phase;
    }
}
