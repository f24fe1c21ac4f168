package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS "network" event.
 */
public class NetworkEventInfoBean {
}
