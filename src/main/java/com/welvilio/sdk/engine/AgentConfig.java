package com.welvilio.sdk.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app gave the agent when it started it; the agent collects nothing until then.
 */
public class AgentConfig {
    private static final AgentConfig INSTANCE = new AgentConfig();

    public volatile boolean enabled;
    public String appId;
    public String configAddress;
    public String appVersion;
    public String channelId;
    public String deviceId;
    public String userId;
    public int dropFrameTime;
    public boolean usemPaas;
    public boolean useCustomLaunch;
    public Map<String, String> sdkRequestHeaders;
    public String[] customBusinessHeaders;
    public Map<String, Object> extraInfo;
    /**
     * Per request header name, the extra key/value pairs sent with it.
     */
    public final Map<String, Map<String, String>> requestExtraInfo = new HashMap<>();

    public static AgentConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
