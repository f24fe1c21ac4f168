package com.welvilio.sdk.trace;

import android.os.Message;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.TraceInfo;
import com.welvilio.sdk.time.TimeProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the latest events of the trace, at most the limit: past it the oldest goes.
 */
public class TraceCollector {
    private final LinkedList<TraceInfo> traces = new LinkedList<>();
    private volatile int limit;

    public void handleMessage(Message msg) {
        if (msg.what == TraceManager.MSG_ADD_EVENT) {
            synchronized (traces) {
                traces.add(new TraceInfo((EventBean) msg.obj, TimeProvider.getCurrentTime()));
                while (traces.size() > limit) {
                    traces.removeFirst();
                }
            }
        } else if (msg.what == TraceManager.MSG_STOP) {
            synchronized (traces) {
                traces.clear();
            }
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * The number of events the trace holds at most.
     */
    public int getSize() {
        return limit;
    }

    public List<TraceInfo> getTraces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }
}
