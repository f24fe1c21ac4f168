package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a crash or custom exception event.
 */
public class CrashEventInfoBean {
    public String name;
    public String fullPath;
    public String description;
}
