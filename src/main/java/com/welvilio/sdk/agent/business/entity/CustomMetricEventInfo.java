package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a custom metric event.
 */
public class CustomMetricEventInfo {
    public String name;
    public long value;
    public String unit;
}
