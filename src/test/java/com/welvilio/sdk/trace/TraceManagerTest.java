/*
 * Checks TraceManager's bounded event history. With a limit set and start called, added events are
 * kept up to the limit and the oldest are dropped first. A manager without a limit, or one that
 * has been stopped, gives null. Events are added asynchronously, so awaitLast polls getTraces
 * until the expected newest event shows up.
 */
package com.welvilio.sdk.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.TraceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceManagerTest {

    /** M3: once started with a limit, the trace keeps the latest events up to it; stopping ends it. */
    @Test
    public void keepsTheLatestEventsUpToItsLimit() throws InterruptedException {
        TraceManager traces = new TraceManager(null);
        traces.setLimit(2);
        assertTrue(traces.start());
        traces.addEvent(new EventBean("action", null));
        traces.addEvent(new EventBean("view", null));
        // Three events go into a limit of two: action is dropped, and view then network remain in
        // insertion order.
        traces.addEvent(new EventBean("network", null));

        List<TraceInfo> list = awaitLast(traces, "network");
        assertEquals(2, list.size());
        assertEquals("view", list.get(0).event.mEventType);

        assertTrue(traces.stop());
        // After stop, getTraces gives null, not an empty list.
        assertNull(traces.getTraces());
    }

    @Test
    public void beforeStartOnlyLaunchEventsAreTraced() throws InterruptedException {
        TraceManager unlimited = new TraceManager(null);
        assertTrue(unlimited.start());
        // Without setLimit, start still succeeds, but getTraces is null.
        assertNull(unlimited.getTraces());

        TraceManager traces = new TraceManager(null);
        traces.setLimit(5);
        traces.addEvent(new EventBean("action", null));
        // Before start, the action event is not kept but launch is, so after start the list holds
        // launch then view.
        traces.addEvent(new EventBean("launch", null));
        traces.start();
        traces.addEvent(new EventBean("view", null));

        List<TraceInfo> list = awaitLast(traces, "view");
        assertEquals(2, list.size());
        assertEquals("launch", list.get(0).event.mEventType);
    }

    private static List<TraceInfo> awaitLast(TraceManager traces, String type) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds, before failing with the missing type.
        for (int i = 0; i < 500; i++) {
            List<TraceInfo> list = traces.getTraces();
            // Only the last entry is checked, so this waits for the newest add to land, not for a
            // count.
            if (!list.isEmpty() && type.equals(list.get(list.size() - 1).event.mEventType)) {
                return list;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " event traced");
    }
}
