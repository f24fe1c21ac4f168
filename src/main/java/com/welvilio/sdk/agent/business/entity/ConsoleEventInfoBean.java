package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS "console" event.
 */
public class ConsoleEventInfoBean {
}
