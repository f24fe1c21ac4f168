/*
 * Keeps one process-wide list of listeners and calls each, in registration order, with every app
 * state passed to dispatch. Registering the same listener twice keeps a single entry.
 */
package com.welvilio.sdk.appstate;

import com.welvilio.sdk.agent.business.entity.AppStateData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered services when the app comes to the front or goes to the back.
 */
public class AppStateCenter {
    private static final AppStateCenter INSTANCE = new AppStateCenter();

    /**
     * Dispatch iterates a copy-on-write snapshot, so a listener may register or unregister during
     * dispatch; the change takes effect from the next dispatch.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    public static AppStateCenter getInstance() {
        return INSTANCE;
    }

    public void registerService(AppStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterService(AppStateListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(AppStateData appStateData) {
        for (AppStateListener listener : listeners) {
            listener.onAppStateChanged(appStateData);
        }
    }
}
