package com.welvilio.sdk.agent.business.entity;

/**
 * Base of the device sections of the upload body.
 */
public class DeviceInfoBase {
}
