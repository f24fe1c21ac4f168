package com.welvilio.sdk.agent.business.entity;

/**
 * The view a JS event happened in ("evi").
 */
public class EventViewInfoBean {
}
