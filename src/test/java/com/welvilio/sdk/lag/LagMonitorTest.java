/*
 * Drives the LagMonitor singleton only through shared dispatch centers. ActivityLifecycleCenter
 * reports the current page, AppStateCenter reports foreground or background, and EventCodeCenter
 * delivers coded values from which lags are measured. getEvents(true) and getEvents(false) return
 * separate foreground and background lists, and reading a list empties it.
 */
package com.welvilio.sdk.lag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.activity.ActivityEvent;
import com.welvilio.sdk.activity.ActivityLifecycleCenter;
import com.welvilio.sdk.agent.business.entity.AppStateData;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.appstate.AppStateCenter;
import com.welvilio.sdk.event.EventCodeCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LagMonitorTest {
    private final LagMonitor monitor = LagMonitor.getInstance();
    private final EventCodeCenter codes = EventCodeCenter.getInstance();

    @After
    public void stopMonitor() {
        // The singleton is restored to foreground and stopped after each test so the next test's
        // start and lists begin clean.
        AppStateCenter.getInstance().dispatch(AppStateData.FOREGROUND);
        monitor.stop();
    }

    /** M4: a main-thread task past the threshold becomes a lag event of its page; stopped, none. */
    @Test
    public void aLongTaskBecomesALagEventOfItsPage() {
        assertTrue(monitor.start());
        ActivityLifecycleCenter.getInstance().dispatch(new ActivityEvent("MainActivity", "onResume", 1));
        // Only the pair at 10_000 and 11_500 leaves an event: its gap of 1500 becomes the
        // duration. The second pair, 100 apart, leaves nothing.
        codes.dispatch(65537, 10_000);
        codes.dispatch(65538, 11_500);
        codes.dispatch(65537, 20_000);
        codes.dispatch(65538, 20_100);

        List<EventBean> lags = monitor.getEvents(true);
        assertEquals(1, lags.size());
        assertEquals("lag", lags.get(0).mEventType);
        Map<?, ?> info = (Map<?, ?>) lags.get(0).mEventInfo;
        assertEquals(1500L, info.get("duration"));
        assertEquals("MainActivity", info.get("page"));
        // Reading the events also clears them, so a second read is empty.
        assertTrue(monitor.getEvents(true).isEmpty());

        monitor.stop();
        // Once stopped, the monitor returns null instead of an empty list.
        assertNull(monitor.getEvents(true));
    }

    @Test
    public void pausedPagesAreSkippedAndBackgroundLagsKeptApart() {
        monitor.start();
        ActivityLifecycleCenter pages = ActivityLifecycleCenter.getInstance();
        pages.dispatch(new ActivityEvent("ScanActivity", "onPause", 1));
        // With the page paused, the single code with 3000 leaves no foreground event. After the
        // resume below and a switch to background, the same dispatch leaves one.
        pages.dispatch(new ActivityEvent("ScanActivity", "onPause", 0));
        codes.dispatch(65540, 3000);
        assertTrue(monitor.getEvents(true).isEmpty());

        pages.dispatch(new ActivityEvent("ScanActivity", "onResume", 1));
        AppStateCenter.getInstance().dispatch(AppStateData.BACKGROUND);
        codes.dispatch(65540, 3000);
        assertTrue(monitor.getEvents(true).isEmpty());
        // In the background the lag lands in the false list instead of the true one.
        assertEquals(1, monitor.getEvents(false).size());

        codes.dispatch(65540, 3000);
        codes.dispatch(65540, -1);
        codes.dispatch(65537, 1000);
        codes.dispatch(65539, -1);
        codes.dispatch(65538, 9000);
        // After this mix of a repeated 3000, negative values and incomplete pairs, the background
        // list reads empty, so none of these calls leaves an event there.
        assertTrue(monitor.getEvents(false).isEmpty());
    }
}
