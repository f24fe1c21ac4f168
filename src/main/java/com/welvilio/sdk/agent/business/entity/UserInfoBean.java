package com.welvilio.sdk.agent.business.entity;

/**
 * A user section of the upload body.
 */
public class UserInfoBean {
}
