/*
 * Collects the app's settings in a builder and copies them into the shared AgentConfig on start,
 * which also switches the agent on. Each static method wraps its arguments in an entity bean and
 * passes it, tagged with a type string, through report to AgentEngine as an EventBean. Custom
 * events can come in pairs: a start waits in STARTED_EVENTS under its name and domain until the
 * matching end takes it out to set the correlation id and duration. The device id, user id and
 * extra info are also kept on AgentConfig.
 */
package com.welvilio.sdk.agent;

import android.os.Process;
import android.os.SystemClock;

import com.welvilio.sdk.agent.business.entity.CrashEventInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomEventMapInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomLog;
import com.welvilio.sdk.agent.business.entity.CustomMetricEventInfo;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.FunctionBean;
import com.welvilio.sdk.agent.business.entity.NetworkCustomEventBean;
import com.welvilio.sdk.agent.business.entity.ViewEventInfoBean;
import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.engine.AgentEngine;
import com.welvilio.sdk.time.TimeProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's entry. {@code withAppID(..)...start()} starts the agent with the app's settings; the
 * static calls report the app's own events, which the agent keeps while it runs.
 */
public class Welvilio {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Custom events started and not ended yet, by name and domain.
     */
    private static final Map<String, CustomEventMapInfoBean> STARTED_EVENTS = new HashMap<>();

    private final String appId;
    private String configAddress;
    private String appVersion;
    private String channelId;
    private String deviceId;
    private int dropFrameTime;
    private boolean usemPaas;
    private boolean useCustomLaunch;
    private Map<String, String> sdkRequestHeaders;
    private String[] customBusinessHeaders;

    /**
     * Private so instances come only from withAppID, which makes the app id the one setting every
     * builder has.
     */
    private Welvilio(String appId) {
        this.appId = appId;
    }

    public static Welvilio withAppID(String appId) {
        return new Welvilio(appId);
    }

    /**
     * Each with method returns this for chaining; settings never set stay null, false or 0 and are
     * copied as such by start.
     */
    public Welvilio withConfigAddress(String configAddress) {
        this.configAddress = configAddress;
        return this;
    }

    public Welvilio withAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public Welvilio withChannelID(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public Welvilio withDeviceID(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public Welvilio withDropFrameTime(int dropFrameTime) {
        this.dropFrameTime = dropFrameTime;
        return this;
    }

    public Welvilio withUsemPaas(boolean usemPaas) {
        this.usemPaas = usemPaas;
        return this;
    }

    public Welvilio withSDKRequestHeaders(Map<String, String> sdkRequestHeaders) {
        this.sdkRequestHeaders = sdkRequestHeaders;
        return this;
    }

    public Welvilio withCustomBusinessHeaders(String[] customBusinessHeaders) {
        this.customBusinessHeaders = customBusinessHeaders;
        return this;
    }

    public Welvilio withUseCustomLaunch(boolean useCustomLaunch) {
        this.useCustomLaunch = useCustomLaunch;
        return this;
    }

    /**
     * Nothing reaches AgentConfig before this call; calling it again overwrites every field,
     * including ones not set on this builder.
     */
    public void start() {
        AgentConfig config = AgentConfig.getInstance();
        config.appId = appId;
        config.configAddress = configAddress;
        config.appVersion = appVersion;
        config.channelId = channelId;
        config.deviceId = deviceId;
        config.dropFrameTime = dropFrameTime;
        config.usemPaas = usemPaas;
        config.useCustomLaunch = useCustomLaunch;
        config.sdkRequestHeaders = sdkRequestHeaders;
        config.customBusinessHeaders = customBusinessHeaders;
        // Switched on only after the settings above are in place.
        config.enabled = true;
    }

    /**
     * A new root span; finishing it hands the whole tree to the agent.
     */
    public static Span startSpan(String name, String type) {
        return new Span(name, type);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The device id the app gave, else one made for this run.
     */
    public static synchronized String getDeviceID() {
        // Synchronized so two first callers cannot make two ids; the made id stays on the config
        // for later calls, though a later start copies the builder's device id over it, null
        // included.
        AgentConfig config = AgentConfig.getInstance();
        if (config.deviceId == null) {
            config.deviceId = UUID.randomUUID().toString();
        }
        return config.deviceId;
    }

    /**
     * With a custom launch, the app says when its launch ended: a "launch" event with the ms since
     * the process started.
     */
    public static void recordCustomLaunchEnd() {
        if (AgentConfig.getInstance().useCustomLaunch) {
            // Uptime now minus uptime at process start: a process started at uptime 10000 ms and
            // ended here at 12500 ms reports 2500; nothing is sent unless start set
            // useCustomLaunch.
            report("launch", SystemClock.uptimeMillis() - Process.getStartUptimeMillis());
        }
    }

    public static void setCustomEventWithLabel(String name, String domain, String result, String description) {
        setCustomEventWithLabel(name, domain, result, description, null);
    }

    public static void setCustomEventWithLabel(String name, String domain, String result, String description, Map<String, Object> info) {
        // Type 0 is a lone event, never paired or stored.
        report("customevent", customEvent(0, name, domain, result, description, info));
    }

    public static void setCustomEventStart(String name, String domain, String result, String description) {
        setCustomEventStart(name, domain, result, description, null);
    }

    public static void setCustomEventStart(String name, String domain, String result, String description, Map<String, Object> info) {
        CustomEventMapInfoBean event = customEvent(1, name, domain, result, description, info);
        // A start's correlation id is its own id, which the matching end copies so the two share
        // it.
        event.correlationId = event.mId;
        synchronized (STARTED_EVENTS) {
            // Stored before reporting, so an end can pair with it even while the start is being
            // reported.
            STARTED_EVENTS.put(name + '/' + domain, event);
        }
        report("customevent", event);
    }

    public static void setCustomEventEnd(String name, String domain, String result, String description) {
        setCustomEventEnd(name, domain, result, description, null);
    }

    /**
     * Ends the event started with this name and domain; an end without a start has no correlation.
     */
    public static void setCustomEventEnd(String name, String domain, String result, String description, Map<String, Object> info) {
        CustomEventMapInfoBean event = customEvent(2, name, domain, result, description, info);
        CustomEventMapInfoBean start;
        synchronized (STARTED_EVENTS) {
            // remove both reads and clears the start, so a second end with the same key finds
            // nothing.
            start = STARTED_EVENTS.remove(name + '/' + domain);
        }
        if (start != null) {
            event.correlationId = start.mId;
            // The difference of the two startTime values from TimeProvider: a start stamped 1000
            // and an end stamped 1450 give 450.
            event.mDuration = event.startTime - start.startTime;
        }
        report("customevent", event);
    }

    private static CustomEventMapInfoBean customEvent(int type, String name, String domain, String result, String description, Map<String, Object> info) {
        CustomEventMapInfoBean event = new CustomEventMapInfoBean();
        event.mId = UUID.randomUUID().toString();
        event.mType = type;
        event.mName = name;
        event.mLabel = domain;
        event.mParam = result;
        event.mDescription = description;
        event.startTime = TimeProvider.getCurrentTime();
        // The event gets its own new map, so later changes to the caller's map do not reach it.
        if (info != null) {
            event.info = new HashMap<>();
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                // Null values are dropped; other values become their String.valueOf text, so the
                // number 3 turns into "3".
                if (entry.getValue() != null) {
                    event.info.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return event;
    }

    public static void setCustomException(String name, String fullPath, String description) {
        CrashEventInfoBean crash = new CrashEventInfoBean();
        crash.name = name;
        crash.fullPath = fullPath;
        crash.description = description;
        report("crash", crash);
    }

    public static void setCustomLog(String tag, String text) {
        CustomLog log = new CustomLog();
        log.tag = tag;
        log.text = text;
        report("customlog", log);
    }

    public static void setCustomMethodStart(String aspectName, String methodName) {
        // Start and end build the same bean stamped with the current time; only the type string
        // tells them apart.
        report("methodstart", function(aspectName, methodName));
    }

    public static void setCustomMethodEnd(String aspectName, String methodName) {
        report("methodend", function(aspectName, methodName));
    }

    private static FunctionBean function(String aspectName, String methodName) {
        FunctionBean function = new FunctionBean();
        function.mStartTime = TimeProvider.getCurrentTime();
        function.mClassName = aspectName;
        function.mEvent = methodName;
        return function;
    }

    public static void setCustomMetric(String name, long value, String unit) {
        CustomMetricEventInfo metric = new CustomMetricEventInfo();
        metric.name = name;
        metric.value = value;
        metric.unit = unit;
        report("custommetric", metric);
    }

    public static void setCustomNetwork(NetworkCustomEventBean network) {
        report("network", network);
    }

    public static void setCustomPageStart(String pageName, String domain) {
        report("pagestart", page(pageName, domain));
    }

    public static void setCustomPageEnd(String pageName, String domain) {
        report("pageend", page(pageName, domain));
    }

    private static ViewEventInfoBean page(String pageName, String domain) {
        ViewEventInfoBean page = new ViewEventInfoBean();
        page.pageName = pageName;
        page.domain = domain;
        return page;
    }

    public static void setExtraInfo(Map<String, Object> extraInfo) {
        // Copied so later changes by the caller do not reach the config; a null map throws
        // NullPointerException in the HashMap constructor.
        AgentConfig.getInstance().extraInfo = new HashMap<>(extraInfo);
    }

    public static void setRequestExtraInfo(String header, String key, String value) {
        Map<String, Map<String, String>> extras = AgentConfig.getInstance().requestExtraInfo;
        // Locks the shared map so concurrent callers cannot damage it; each header gets its inner
        // map on its first key, so ("h","a","1") then ("h","b","2") give {h={a=1,b=2}}, and a
        // repeated key replaces its value.
        synchronized (extras) {
            Map<String, String> values = extras.get(header);
            if (values == null) {
                values = new HashMap<>();
                extras.put(header, values);
            }
            values.put(key, value);
        }
    }

    public static void setUserID(String userId) {
        AgentConfig.getInstance().userId = userId;
    }

    private static void report(String type, Object info) {
        // All three custom-event kinds share the type "customevent" and differ only in mType 0, 1
        // or 2.
        AgentEngine.getInstance().report(new EventBean(type, info));
    }
}
