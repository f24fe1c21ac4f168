/*
 * Checks the span API end to end: spans are started through Welvilio, edited and finished, and the
 * AgentEngine's event queue is read with takeEvents. startAgent starts the agent with app id
 * "test" and drains the queue, so each test sees only its own events. Finishing a root with no
 * argument or with a non-null status queues one "span" event whose SpanEventInfoBean holds the
 * tree, with children under subSpan; the tests check data, metrics, tags, status defaults, size
 * bounds, and a child edited on another thread.
 */
package com.welvilio.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.SpanEventInfoBean;
import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.engine.AgentEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SpanTest {

    @Before
    public void startAgent() {
        Welvilio.withAppID("test").start();
        // Drains events queued at start-up or by an earlier test.
        AgentEngine.getInstance().takeEvents();
    }

    /** M2: a finished span tree reaches the collector with its data, metrics, tags and status. */
    @Test
    public void finishedTreeReachesTheCollector() {
        Span root = Welvilio.startSpan("checkout", "page");
        root.setData("order", "42");
        root.setMetric("items", 3, Span.SpanMetricUnit.Kilobytes);
        root.setTag("user", "vip");
        Span child = root.startChild("pay", "http");
        child.setStatus(Span.SpanStatus.SPAN_STATUS_ERROR);
        child.setStatusCode("500");
        // Finishing the root reports the whole tree, including the child that was never finished
        // itself.
        root.finish();

        List<EventBean> events = AgentEngine.getInstance().takeEvents();
        assertEquals(1, events.size());
        assertEquals("span", events.get(0).mEventType);
        SpanEventInfoBean span = (SpanEventInfoBean) events.get(0).mEventInfo;
        assertEquals("checkout", span.name);
        assertEquals("page", span.type);
        assertEquals("42", span.dataInfo.get(0).value);
        assertEquals(3, span.metricInfo.get(0).value);
        // Kilobytes is reported as the unit string "KB".
        assertEquals("KB", span.metricInfo.get(0).unit);
        assertEquals("vip", span.tagInfo.get(0).value);
        // The root never had a status set and reports OK.
        assertEquals(Span.SpanStatus.SPAN_STATUS_OK.getValue(), span.status);
        SpanEventInfoBean pay = span.subSpan.get(0);
        assertEquals("pay", pay.name);
        assertEquals(Span.SpanStatus.SPAN_STATUS_ERROR.getValue(), pay.status);
        assertEquals("500", pay.statusCode);
    }

    @Test
    public void onlyAFinishedRootOfAStartedAgentReports() {
        Span root = Welvilio.startSpan("load", "page");
        Span child = root.startChild("db", "sql");
        // Finishing only the child queues nothing.
        child.finish();
        // Set after the child finished, so the child reports no tags at all and its tagInfo is
        // null.
        child.setTag("late", "x");
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
        // A null status does not finish the root: nothing is queued and the root accepts later
        // calls.
        root.finish(null);
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
        // A set duration is reported as given, 1234, rather than measured.
        root.setDuration(1234);
        root.finish(Span.SpanStatus.SPAN_STATUS_UNKNOWN);

        SpanEventInfoBean span = (SpanEventInfoBean) AgentEngine.getInstance().takeEvents().get(0).mEventInfo;
        assertEquals(1234, span.duration);
        assertEquals(Span.SpanStatus.SPAN_STATUS_UNKNOWN.getValue(), span.status);
        // The child finished without a status and reports OK.
        assertEquals(Span.SpanStatus.SPAN_STATUS_OK.getValue(), span.subSpan.get(0).status);
        assertNull(span.subSpan.get(0).tagInfo);

        AgentConfig.getInstance().enabled = false;
        Welvilio.startSpan("off", "page").finish();
        // Restored before asserting, so a failure cannot leave the agent disabled for later tests.
        AgentConfig.getInstance().enabled = true;
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
    }

    @Test
    public void keysValuesAndTreeSizeAreBounded() {
        Span root = Welvilio.startSpan("bounds", "page");
        // A key containing a space is rejected.
        root.setData("bad key", "dropped");
        root.setData("a", "1");
        root.setData("b", "2");
        // Setting "a" again replaces its value and moves it last, so a=1, b=2, then a=3 gives
        // [b=2, a=3].
        root.setData("a", "3");
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 7100; i++) {
            longValue.append('v');
        }
        // The 7100 characters are cut to 7000.
        root.setTag("long", longValue.toString());
        // A unit containing a newline is reported as an empty string.
        root.setMetric("m", 1, "bad\nunit");
        // Together with "long" that makes 71 tags, of which 64 are kept.
        for (int i = 0; i < 70; i++) {
            root.setTag("t" + i, "x");
        }
        Span deepest = root;
        // The root plus ten levels is the deepest tree allowed, so an eleventh level returns null.
        for (int level = 1; level <= 10; level++) {
            deepest = deepest.startChild("level" + level, "step");
        }
        assertNull(deepest.startChild("level11", "step"));
        root.finish();

        SpanEventInfoBean span = (SpanEventInfoBean) AgentEngine.getInstance().takeEvents().get(0).mEventInfo;
        assertEquals(2, span.dataInfo.size());
        assertEquals("b", span.dataInfo.get(0).key);
        assertEquals("3", span.dataInfo.get(1).value);
        assertEquals(7000, span.tagInfo.get(0).value.length());
        assertEquals(64, span.tagInfo.size());
        assertEquals("", span.metricInfo.get(0).unit);
    }

    /** A child being edited on one thread while its root finishes on another keeps the edit. */
    @Test
    public void aChildEditedWhileItsRootFinishesKeepsTheEdit() throws InterruptedException {
        Span root = Welvilio.startSpan("load", "page");
        Span child = root.startChild("db", "sql");
        CountDownLatch editing = new CountDownLatch(1);
        // The editor holds the child's monitor for a second and changes the status only at its
        // end, so ERROR can be in the report only if finishing the root waits for that monitor
        // before reading the child.
        Thread editor = new Thread(() -> {
            // The edit holds the child's lock, as the child's own methods do.
            synchronized (child) {
                editing.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                child.setStatus(Span.SpanStatus.SPAN_STATUS_ERROR);
            }
        });
        editor.start();
        // Waiting on the latch ensures the editor owns the lock before the root finishes.
        editing.await();
        root.finish();
        // Joined so the editor has ended before the queue is read.
        editor.join();

        SpanEventInfoBean span = (SpanEventInfoBean) AgentEngine.getInstance().takeEvents().get(0).mEventInfo;
        assertEquals(Span.SpanStatus.SPAN_STATUS_ERROR.getValue(), span.subSpan.get(0).status);
    }
}
