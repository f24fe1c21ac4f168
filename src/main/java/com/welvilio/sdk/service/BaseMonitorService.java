package com.welvilio.sdk.service;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.config.MonitorConfig;
import com.welvilio.sdk.status.ServiceStatus;

import java.util.List;

/**
 * A service that monitors while it runs, on a thread started with it, and buffers the events it
 * makes in dataList.
 */
public abstract class BaseMonitorService extends BaseService {
    protected List<EventBean> dataList;
    protected volatile boolean running;

    public BaseMonitorService(MonitorConfig config) {
        super(config);
    }

    protected void startThread(String name) {
        initThread(name);
    }

    protected void stopThread() {
        quitThread();
    }

    protected void logState(String tag, ServiceStatus.State state) {
        logStatus(tag, state);
    }
}
