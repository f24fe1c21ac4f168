package com.welvilio.sdk.agent.business.entity;

/**
 * The info of a JS "userchange" event.
 */
public class UserInfoChangeBean {
}
