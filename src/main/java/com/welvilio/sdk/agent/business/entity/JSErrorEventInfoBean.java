package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS error event.
 */
public class JSErrorEventInfoBean {
    public String type;
}
