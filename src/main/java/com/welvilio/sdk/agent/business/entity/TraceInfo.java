package com.welvilio.sdk.agent.business.entity;

/**
 * One event of the trace, with the time it was traced.
 */
public class TraceInfo {
    public final EventBean event;
    public final long time;

    public TraceInfo(EventBean event, long time) {
        this.event = event;
        this.time = time;
    }
}
