package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS "speedtest" event.
 */
public class CustomSpeedTestEventBean {
}
