package com.welvilio.sdk.lag;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.event.EventCodeCenter;
import com.welvilio.sdk.page.PageType;
import com.welvilio.sdk.time.TimeProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds lags of the main thread. A task's start and end times (SystemClock.uptimeMillis) come in
 * through LagMonitor; a task that lasts at least the threshold is a lag. While a task runs past
 * the threshold, the main thread's stack is sampled on the monitor's thread every trace interval,
 * at most trace count times, each cut to trace depth frames. Each lag becomes a "lag" event in the
 * list shared with the monitor, unless the tracker is stopped or its page is paused.
 */
public class LagTracker {
    /**
     * LagMonitor posts a page's onPause as this message: the running task is no longer measured.
     */
    static final int MSG_PAUSE = 1;
    private static final int MSG_SAMPLE = 2;

    private final LagMonitor monitor;
    private final List<EventBean> events;
    private final List<String> stacks = new ArrayList<>();
    private long threshold;
    private int traceInterval;
    private int traceCount = 5;
    private int traceDepth = 30;
    private boolean started;
    private boolean active = true;
    private String pageName;
    private PageType pageType;
    private long pendingStart = -1;

    public LagTracker(LagMonitor monitor, List<EventBean> events) {
        this.monitor = monitor;
        this.events = events;
    }

    public synchronized void configure(long threshold, int interval) {
        this.threshold = threshold;
        this.traceInterval = interval;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
        clearPending();
    }

    public synchronized void setCurrentPage(String pageName, PageType pageType) {
        this.pageName = pageName;
        this.pageType = pageType;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized void setTraceCount(int traceCount) {
        this.traceCount = traceCount;
    }

    public synchronized void setTraceDepth(int traceDepth) {
        this.traceDepth = traceDepth;
    }

    public synchronized void setTraceInterval(int traceInterval) {
        this.traceInterval = traceInterval;
    }

    public synchronized void recordStart(long time) {
        if (!started) {
            return;
        }
        pendingStart = time;
        stacks.clear();
        monitor.sendMessageDelayed(MSG_SAMPLE, threshold);
    }

    public synchronized void recordEnd(long time) {
        if (pendingStart < 0) {
            return;
        }
        record(65538, time - pendingStart);
        clearPending();
    }

    public synchronized void clearPending() {
        pendingStart = -1;
        stacks.clear();
    }

    public void clearRecord() {
        events.clear();
    }

    /**
     * Keeps a lag of this duration (ms), measured by the code's source, if it reaches the
     * threshold, with the page, the app's foreground state and the stacks sampled.
     */
    public synchronized void record(int code, long duration) {
        if (!started || !active || duration < threshold) {
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("code", code);
        info.put("page", pageName);
        info.put("pageType", pageType == null ? null : pageType.name());
        info.put("duration", duration);
        info.put("foreground", EventCodeCenter.getInstance().isForeground());
        info.put("stacks", new ArrayList<>(stacks));
        EventBean event = new EventBean("lag", info);
        event.mEventTime = TimeProvider.getCurrentTime();
        events.add(event);
    }

    public void handleMessage(Message msg) {
        if (msg.what == MSG_PAUSE) {
            clearPending();
        } else if (msg.what == MSG_SAMPLE) {
            sample();
        }
    }

    private synchronized void sample() {
        if (pendingStart < 0 || SystemClock.uptimeMillis() - pendingStart < threshold || stacks.size() >= traceCount) {
            return;
        }
        StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < stack.length && i < traceDepth; i++) {
            text.append(stack[i]).append('\n');
        }
        stacks.add(text.toString());
        if (stacks.size() < traceCount) {
            monitor.sendMessageDelayed(MSG_SAMPLE, traceInterval);
        }
    }

    /**
     * Returns the lags recorded while the app was (or was not) in the foreground, and forgets them.
     */
    public List<EventBean> collectEvents(boolean foreground) {
        List<EventBean> taken = new ArrayList<>();
        synchronized (events) {
            Iterator<EventBean> iterator = events.iterator();
            while (iterator.hasNext()) {
                EventBean event = iterator.next();
                if (Boolean.valueOf(foreground).equals(((Map<?, ?>) event.mEventInfo).get("foreground"))) {
                    taken.add(event);
                    iterator.remove();
                }
            }
        }
        return taken;
    }
}
