package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a custom log event.
 */
public class CustomLog {
    public String tag;
    public String text;
}
