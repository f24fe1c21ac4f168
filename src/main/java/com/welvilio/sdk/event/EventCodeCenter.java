package com.welvilio.sdk.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands event codes (a category and an id) to the registered services, and knows whether the app
 * is in the foreground.
 */
public class EventCodeCenter {
    private static final EventCodeCenter INSTANCE = new EventCodeCenter();

    private final List<EventCodeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean foreground = true;

    public static EventCodeCenter getInstance() {
        return INSTANCE;
    }

    public void registerService(EventCodeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterService(EventCodeListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(int category, long id) {
        for (EventCodeListener listener : listeners) {
            listener.onEvent(category, id);
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }
}
