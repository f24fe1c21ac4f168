package com.welvilio.sdk.jsbridge;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.engine.AgentEngine;

/**
 * Where webview events go: the agent keeps each as an event of the given type.
 */
public class EventReporter {

    public void report(Object eventInfo, String eventType) {
        AgentEngine.getInstance().report(new EventBean(eventType, eventInfo));
    }
}
