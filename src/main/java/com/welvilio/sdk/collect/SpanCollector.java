package com.welvilio.sdk.collect;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.SpanEventInfoBean;
import com.welvilio.sdk.engine.AgentEngine;

/**
 * Receives finished span trees and keeps each as a "span" event.
 */
public class SpanCollector {

    public void collect(SpanEventInfoBean span) {
        AgentEngine.getInstance().report(new EventBean("span", span));
    }
}
