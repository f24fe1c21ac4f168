/*
 * A process-wide singleton that keeps registered listeners in a copy-on-write list and calls each
 * in registration order for every dispatched event. dispatch iterates a snapshot, so listeners
 * added or removed during a dispatch take effect from the next event.
 */
package com.welvilio.sdk.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands page lifecycle events to the registered services.
 */
public class ActivityLifecycleCenter {
    private static final ActivityLifecycleCenter INSTANCE = new ActivityLifecycleCenter();

    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public static ActivityLifecycleCenter getInstance() {
        return INSTANCE;
    }

    public void registerService(ActivityLifecycleListener listener) {
        // A listener registered twice is still called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterService(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(ActivityEvent activityEvent) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityEvent(activityEvent);
        }
    }
}
