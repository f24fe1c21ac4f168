package com.welvilio.sdk.agent.business.entity;

/**
 * What the upload body's event list holds.
 */
public class BaseEvent {
}
