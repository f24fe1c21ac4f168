package com.welvilio.sdk.agent.engine.external;

import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;

/**
 * A route change reported from Weex, with the time ("ent") the JS side gave it.
 */
public class RouteChangeWeexData {
    public final long ent;
    public final RouteChangeEventBean eventInfo;

    public RouteChangeWeexData(long ent, RouteChangeEventBean eventInfo) {
        this.ent = ent;
        this.eventInfo = eventInfo;
    }
}
