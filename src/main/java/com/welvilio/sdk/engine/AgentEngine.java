package com.welvilio.sdk.engine;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.collect.SpanCollector;
import com.welvilio.sdk.time.TimeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events the agent collected until a caller takes them (what an upload would send).
 */
public class AgentEngine {
    private static final AgentEngine INSTANCE = new AgentEngine();

    private final SpanCollector spanCollector = new SpanCollector();
    private final List<EventBean> events = new ArrayList<>();

    public static AgentEngine getInstance() {
        return INSTANCE;
    }

    public SpanCollector getSpanCollector() {
        return spanCollector;
    }

    /**
     * Keeps the event while the agent is enabled, stamped with the current time if it has none.
     */
    public void report(EventBean event) {
        if (event == null || !AgentConfig.getInstance().isEnabled()) {
            return;
        }
        if (event.mEventTime == 0) {
            event.mEventTime = TimeProvider.getCurrentTime();
        }
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Returns the collected events, oldest first, and forgets them.
     */
    public List<EventBean> takeEvents() {
        synchronized (events) {
            List<EventBean> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
