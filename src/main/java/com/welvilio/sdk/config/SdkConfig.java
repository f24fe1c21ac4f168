package com.welvilio.sdk.config;

/**
 * Settings handed to an SDK service when it is made; the services here run on their defaults.
 */
public class SdkConfig {
}
