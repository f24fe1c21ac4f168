/*
 * Builds webview timing records as JSON, hands them to WebviewPerformanceReporter.handleTiming,
 * and checks the h5 events queued in AgentEngine. One test gives every timing mark a distinct
 * value and reads each back by reflection. The other shows which records are dropped.
 */
package com.welvilio.sdk.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.agent.Welvilio;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.H5EventInfoBean;
import com.welvilio.sdk.agent.business.entity.WebviewPerformanceTiming;
import com.welvilio.sdk.engine.AgentEngine;
import com.welvilio.sdk.webview.PerformanceRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebviewPerformanceReporterTest {
    /**
     * Each name is both a JSON key and a public long field of WebviewPerformanceTiming, so the
     * reflective read fails if a field is missing or renamed.
     */
    private static final String[] MARKS = {"ns", "fs", "reqs", "rsps", "rspe", "dcles", "dclee", "di", "dc", "dl",
            "les", "lee", "ues", "uee", "cs", "ce", "dls", "dle", "rds", "rde", "scs", "fp", "fcp", "lcp"};
    private final WebviewPerformanceReporter reporter = new WebviewPerformanceReporter(new EventReporter());

    @Before
    public void startAgent() {
        Welvilio.withAppID("test").start();
        // The drain leaves only this test's events for the exact counts below.
        AgentEngine.getInstance().takeEvents();
    }

    /** M7: a page's timing record becomes an "h5" event with every timing mark. */
    @Test
    public void aTimingRecordBecomesAnH5Event() throws ReflectiveOperationException {
        StringBuilder json = new StringBuilder("{\"pvid\":\"p1\",\"url\":\"https://farm.example/report\"");
        for (int i = 0; i < MARKS.length; i++) {
            // Mark i gets the value i + 1, so ns is 1 and lcp is 24, and a field wired to the
            // wrong key shows up as an unexpected value.
            json.append(",\"").append(MARKS[i]).append("\":").append(i + 1);
        }
        reporter.handleTiming(new PerformanceRecord(json.append('}').toString(), 777));

        List<EventBean> events = AgentEngine.getInstance().takeEvents();
        assertEquals(1, events.size());
        assertEquals("h5", events.get(0).mEventType);
        H5EventInfoBean h5 = (H5EventInfoBean) events.get(0).mEventInfo;
        // The record's second constructor argument, 777, becomes startTime, and the event is
        // marked isCustom.
        assertEquals(777, h5.startTime);
        assertTrue(h5.isCustom);
        assertEquals("p1", h5.mPvid);
        assertEquals("https://farm.example/report", h5.mRequestUrl);
        for (int i = 0; i < MARKS.length; i++) {
            assertEquals(MARKS[i], i + 1, WebviewPerformanceTiming.class.getField(MARKS[i]).getLong(h5.mWebviewPerformanceTiming));
        }
    }

    /** Filtered, malformed, empty and null records are dropped without an event. */
    @Test
    public void filteredAndMalformedRecordsAreDropped() {
        // A record with customFilter true is dropped even though its JSON is valid.
        reporter.handleTiming(new PerformanceRecord("{\"customFilter\":true,\"ns\":1}", 1));
        reporter.handleTiming(new PerformanceRecord("{\"ns\":", 1));
        reporter.handleTiming(new PerformanceRecord("", 1));
        // The literal text null is dropped just like the empty and the truncated strings.
        reporter.handleTiming(new PerformanceRecord("null", 1));
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
    }
}
