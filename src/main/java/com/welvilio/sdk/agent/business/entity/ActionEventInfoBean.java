package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS "action" event.
 */
public class ActionEventInfoBean {
}
