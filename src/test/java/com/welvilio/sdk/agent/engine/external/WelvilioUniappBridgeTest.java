/*
 * Checks that the static bridge methods turn JSON strings into queued agent events, which are read
 * back with AgentEngine.takeEvents. The first test checks the order of the events and how their
 * fields map. The second confirms that empty, broken or null input queues nothing.
 */
package com.welvilio.sdk.agent.engine.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.agent.Welvilio;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.JSErrorEventInfoBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.engine.AgentEngine;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelvilioUniappBridgeTest {

    @Before
    public void startAgent() {
        Welvilio.withAppID("test").start();
        // Draining here leaves only what each test reports itself, which the exact counts asserted
        // below rely on.
        AgentEngine.getInstance().takeEvents();
    }

    /** M9: uni-app's JS errors and route changes become "jserror" and "routechange" events. */
    @Test
    public void errorsAndRouteChangesBecomeEvents() {
        WelvilioUniappBridge.reportJsError("{\"type\":\"ReferenceError\"}");
        // The expected JSON below shows the type stored as "TypeError" without its "uni.app."
        // part, and written after message and stack.
        WelvilioUniappBridge.reportJsError("{\"message\":\"x is undefined\",\"stack\":\"at f (app.js:3)\"}", "uni.app.TypeError");
        // The short keys fu, tu and d end up in fromUrl, toUrl and duration, as the asserts below
        // show.
        WelvilioUniappBridge.reportRouteChange("{\"fu\":\"/a\",\"tu\":\"/b\",\"d\":42}");

        List<EventBean> events = AgentEngine.getInstance().takeEvents();
        assertEquals(3, events.size());
        assertEquals("jserror", events.get(0).mEventType);
        assertEquals("ReferenceError", ((JSErrorEventInfoBean) events.get(0).mEventInfo).type);
        // This compares against Gson output, so it depends on the field order of the info bean and
        // on unset fields being left out.
        assertEquals("{\"message\":\"x is undefined\",\"stack\":\"at f (app.js:3)\",\"type\":\"TypeError\"}",
                new Gson().toJson(events.get(1).mEventInfo));
        assertEquals("routechange", events.get(2).mEventType);
        RouteChangeEventBean route = (RouteChangeEventBean) events.get(2).mEventInfo;
        assertEquals("/a", route.fromUrl);
        assertEquals("/b", route.toUrl);
        assertEquals(42, route.duration);
    }

    @Test
    public void emptyOrBrokenJsonReportsNothing() {
        // Empty text, unparsable JSON and null must all return quietly and queue nothing, with or
        // without a type argument.
        WelvilioUniappBridge.reportJsError("");
        WelvilioUniappBridge.reportJsError("{oops", "TypeError");
        WelvilioUniappBridge.reportRouteChange("");
        WelvilioUniappBridge.reportRouteChange(null);
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
    }
}
