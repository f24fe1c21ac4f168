package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a page ("view") event.
 */
public class ViewEventInfoBean {
    public String pageName;
    public String domain;
}
