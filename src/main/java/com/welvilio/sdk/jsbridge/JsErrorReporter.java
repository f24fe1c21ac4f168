/*
 * Passes each non-null JS error to the process-wide AgentEngine as a "jserror" event. A null error
 * is dropped here, and the engine drops every event while the agent is disabled.
 */
package com.welvilio.sdk.jsbridge;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.JSErrorEventInfoBean;
import com.welvilio.sdk.engine.AgentEngine;

/**
 * Keeps JS errors as "jserror" events.
 */
public class JsErrorReporter {
    private static final JsErrorReporter INSTANCE = new JsErrorReporter();

    public static JsErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(JSErrorEventInfoBean error) {
        if (error != null) {
            AgentEngine.getInstance().report(new EventBean("jserror", error));
        }
    }
}
