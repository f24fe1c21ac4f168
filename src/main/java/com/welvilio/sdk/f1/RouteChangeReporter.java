/*
 * Wraps each non-null route change in a "routechange" event and passes it to AgentEngine, which
 * keeps it only while the agent is enabled.
 */
package com.welvilio.sdk.f1;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.agent.engine.external.RouteChangeWeexData;
import com.welvilio.sdk.engine.AgentEngine;

/**
 * Keeps route changes from the JS bridges as "routechange" events.
 */
public class RouteChangeReporter {

    public static void report(RouteChangeEventBean eventInfo) {
        if (eventInfo != null) {
            AgentEngine.getInstance().report(new EventBean("routechange", eventInfo));
        }
    }

    public static void report(RouteChangeWeexData data) {
        if (data != null && data.eventInfo != null) {
            EventBean event = new EventBean("routechange", data.eventInfo);
            // The Weex time becomes the event time. AgentEngine stamps the current time only when
            // it is 0, so an ent of 0 gets replaced.
            event.mEventTime = data.ent;
            AgentEngine.getInstance().report(event);
        }
    }
}
