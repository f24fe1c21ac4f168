/*
 * Runs lag monitoring as one shared instance that feeds activity lifecycle, app-state and
 * event-code callbacks into a LagTracker running on a dedicated worker thread. start registers the
 * lifecycle and app-state listeners, then startMonitor starts the thread, configures the tracker
 * from SdkOptions, registers for event codes and starts the tracker. stop clears the running flag,
 * unregisters all three listeners, clears the synchronized data list shared with the tracker, and
 * stops both the thread and the tracker. Event codes are forwarded and events collected only while
 * running. Messages posted to the worker thread are handled by the tracker.
 */
package com.welvilio.sdk.lag;

import android.os.Message;

import com.welvilio.sdk.activity.ActivityEvent;
import com.welvilio.sdk.activity.ActivityLifecycleCenter;
import com.welvilio.sdk.activity.ActivityLifecycleListener;
import com.welvilio.sdk.agent.business.entity.AppStateData;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.appstate.AppStateCenter;
import com.welvilio.sdk.appstate.AppStateListener;
import com.welvilio.sdk.config.MonitorConfig;
import com.welvilio.sdk.event.EventCodeCenter;
import com.welvilio.sdk.event.EventCodeListener;
import com.welvilio.sdk.options.SdkOptions;
import com.welvilio.sdk.page.PageType;
import com.welvilio.sdk.service.BaseMonitorService;
import com.welvilio.sdk.status.ServiceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LagMonitor extends BaseMonitorService implements EventCodeListener, ActivityLifecycleListener, AppStateListener {

    /**
     * Counts repeated phase-1 callbacks, and each later phase-0 callback uses up one count instead
     * of acting. Example: onPause phase 1 twice gives 1, so the next phase-0 onPause only drops it
     * to 0, and the one after that deactivates the tracker.
     */
    private int nestedCount;
    private final String tag = "Lag";
    private final LagTracker tracker;
    /**
     * Method name joined with phase of the previous event, such as "onPause1". It starts empty, so
     * the first event never counts as a repeat.
     */
    private String lastActivityKey = "";

    public static LagMonitor getInstance() {
        return Holder.INSTANCE;
    }

    private LagMonitor(MonitorConfig config) {
        super(config);
        threadName = "BR-Lag-Thread";
        // The same list is handed to the tracker and cleared by stop, so it is wrapped to
        // serialize access across threads.
        dataList = Collections.synchronizedList(new ArrayList<>());
        tracker = new LagTracker(this, dataList);
    }

    @Override
    public synchronized boolean start() {
        logState(tag, ServiceStatus.State.START);
        ActivityLifecycleCenter.getInstance().registerService(this);
        AppStateCenter.getInstance().registerService(this);
        startMonitor();
        logState(tag, ServiceStatus.State.STARTED);
        return true;
    }

    private synchronized void startMonitor() {
        if (running) {
            return;
        }
        running = true;
        startThread(threadName);
        // Threshold and interval are applied before tracker.start, so tracking begins with the
        // configured values.
        tracker.configure(SdkOptions.getThreshold(), SdkOptions.getInterval());
        EventCodeCenter.getInstance().registerService(this);
        logState(tag, ServiceStatus.State.START_SUCCESSFUL);
        if (tracker != null) {
            tracker.start();
        }
    }

    @Override
    public synchronized boolean stop() {
        logState(tag, ServiceStatus.State.STOP);
        // Clearing the flag first makes onEvent and getEvents stop forwarding at once, before
        // teardown finishes.
        running = false;
        EventCodeCenter.getInstance().unRegisterService(this);
        ActivityLifecycleCenter.getInstance().unRegisterService(this);
        AppStateCenter.getInstance().unRegisterService(this);
        dataList.clear();
        stopThread();
        if (tracker != null) {
            tracker.stop();
        }
        logState(tag, ServiceStatus.State.STOP_SUCCESSFUL);
        return true;
    }

    // Repeated identical lifecycle callbacks are counted so that nested ones are skipped
    @Override
    public void onActivityEvent(ActivityEvent activityState) {
        if (activityState == null || tracker == null) {
            return;
        }
        // The current page is updated for every event, whatever its phase.
        tracker.setCurrentPage(activityState.getPageName(), PageType.ACTIVITY);
        switch (activityState.getPhase()) {
            case 0:
                // In phase 0 only onPause acts, and only when no repeats are outstanding.
                if (nestedCount == 0) {
                    if ("onPause".equals(activityState.getMethodName())) {
                        tracker.setActive(false);
                    }
                } else {
                    nestedCount--;
                }
                break;
            case 1:
                // A different method or phase resets the repeat count. The same key as last time
                // only increments it.
                if (!lastActivityKey.equals(activityState.getMethodName() + activityState.getPhase())) {
                    nestedCount = 0;
                    if ("onPause".equals(activityState.getMethodName())) {
                        try {
                            // A phase-1 onPause is posted to the monitor thread as MSG_PAUSE
                            // instead of being handled inline. A failure to post is ignored.
                            sendMessage(LagTracker.MSG_PAUSE, activityState);
                        } catch (Exception e) {

                        }
                    } else if ("onResume".equals(activityState.getMethodName())) {
                        tracker.setActive(true);
                    }
                } else {
                    nestedCount++;
                }
                break;
            default:
                break;
        }
        lastActivityKey = activityState.getMethodName() + activityState.getPhase();
    }

    @Override
    public void onAppStateChanged(AppStateData appStateData) {
        // Any other app-state value leaves the foreground flag unchanged.
        if (appStateData == AppStateData.FOREGROUND) {
            EventCodeCenter.getInstance().setForeground(true);
        } else if (appStateData == AppStateData.BACKGROUND) {
            EventCodeCenter.getInstance().setForeground(false);
        }
    }

    public void setTraceCount(int traceCount) {
        if (tracker != null) {
            tracker.setTraceCount(traceCount);
        }
    }

    public void setTraceDepth(int traceDepth) {
        // A depth of zero is ignored and the tracker keeps its current depth.
        if (tracker != null && traceDepth != 0) {
            tracker.setTraceDepth(traceDepth);
        }
    }

    public void setTraceInterval(int traceInterval) {
        if (tracker != null) {
            tracker.setTraceInterval(traceInterval);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Receives what sendMessage posts, such as the MSG_PAUSE sent by onActivityEvent, on the
        // worker thread.
        tracker.handleMessage(msg);
    }

    public boolean isRunning() {
        return running;
    }

    public List<EventBean> getEvents(boolean isForeground) {
        // Returns null while stopped, so callers must handle a missing list.
        if (running) {
            if (tracker != null) {
                return tracker.collectEvents(isForeground);
            }
        }
        return null;
    }

    private static class Holder {
        /**
         * Built lazily on first getInstance, with a null config passed to the base service.
         */
        private static final LagMonitor INSTANCE = new LagMonitor(null);
    }

    @Override
    public void onEvent(int category, long id) {
        if (running) {
            if (tracker != null) {
                // 65537 and 65538 pass the id to recordStart and recordEnd. 65539 clears pending
                // entries only for a negative id. 65540 clears records for a negative id and
                // otherwise records the id. Other categories are ignored.
                switch (category) {
                    case 65537:
                        tracker.recordStart(id);
                        break;
                    case 65538:
                        tracker.recordEnd(id);
                        break;
                    case 65539:
                        if (id < 0) {
                            tracker.clearPending();
                        }
                        break;
                    case 65540:
                        if (id < 0) {
                            tracker.clearRecord();
                        } else {
                            tracker.record(65540, id);
                        }
                        break;
                }
            }
        }
    }
}
