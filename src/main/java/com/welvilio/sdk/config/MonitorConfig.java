package com.welvilio.sdk.config;

/**
 * Settings handed to a monitor service when it is made.
 */
public class MonitorConfig extends SdkConfig {
}
