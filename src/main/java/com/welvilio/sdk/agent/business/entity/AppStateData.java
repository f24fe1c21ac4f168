package com.welvilio.sdk.agent.business.entity;

/**
 * Whether the app is in front of the user.
 */
public enum AppStateData {
    FOREGROUND, BACKGROUND
}
