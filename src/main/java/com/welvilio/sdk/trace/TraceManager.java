/*
 * Runs trace collection on its own service thread: addEvent and stop post messages, and
 * handleMessage passes each one to a TraceCollector. A volatile started flag gates addEvent, so
 * before start succeeds only "launch" events get through. start sets the flag only when the
 * collector's size is above zero. stop clears the flag and queues MSG_STOP, and getTraces on a
 * stopped manager does the same and returns null.
 */
package com.welvilio.sdk.trace;

import android.os.Message;

import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.TraceInfo;
import com.welvilio.sdk.config.SdkConfig;
import com.welvilio.sdk.service.BaseService;
import com.welvilio.sdk.status.ServiceStatus;

import java.util.List;

/**
 * 该类用作 trace 数据收集管理
 */
public class TraceManager extends BaseService {
    /**
     * 输出状态时使用的模块名称
     */
    private final String traceTag = "Trace";
    /**
     * 消息：添加 trace 信息
     */
    public static final int MSG_ADD_EVENT = 10;
    /**
     * 消息：停止 trace 信息收集，请释放资源
     */
    public static final int MSG_STOP = 11;

    /**
     * trace 信息收集器
     */
    private final TraceCollector collector;

    /**
     * 标记 trace 事件收集是否已启动
     */
    private volatile boolean started = false;

    /**
     * Holder idiom: INSTANCE is built when getInstance is first called, with a null config handed
     * to the base service.
     */
    private static class SingletonHolder {
        private static final TraceManager INSTANCE = new TraceManager(null);
    }

    public static TraceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public TraceManager(SdkConfig config) {
        super(config);
        threadName = "BR-Trace-Thread";
        initThread(threadName);
        collector = new TraceCollector();
    }

    @Override
    protected void handleMessage(Message msg) {
        collector.handleMessage(msg);
    }

    /**
     * 添加 trace 事件
     *
     * @param eventBean 事件详细
     */
    public void addEvent(EventBean eventBean) {
        if (null == eventBean) return;

        // 应用启动的信息在启动时收集，不使用启动开关
        if (!started && !eventBean.mEventType.equals("launch")) return;
        sendMessage(MSG_ADD_EVENT, eventBean);
    }

    /**
     * 设置收集信息的上限
     *
     * @param limit 收集上限
     */
    public void setLimit(int limit) {
        collector.setLimit(limit);
    }

    /**
     * 开始收集 trace 信息
     * <p>
     * 调用 {@link TraceManager#addEvent(EventBean)} 方法之前需要调用该方法
     *
     * @return true:开启成功；false:开启失败
     */
    @Override
    public boolean start() {
        logStatus(traceTag, ServiceStatus.State.START);
        // A size of zero or below leaves started false but still reports success, so later
        // non-launch events are silently dropped.
        if (collector.getSize() <= 0) // 不大于 0 时不开启收集
            return true;
        // Volatile so the flag set here is seen by threads calling addEvent and getTraces.
        started = true;
        logStatus(traceTag, ServiceStatus.State.STARTED);
        return true;
    }

    /**
     * 结束收集 trace 信息，并释放资源
     *
     * @return true:停止成功
     */
    @Override
    public boolean stop() {
        logStatus(traceTag, ServiceStatus.State.STOP);
        started = false;
        // Releasing is done by the collector on the service thread when MSG_STOP arrives; a zero
        // delay just queues it behind pending events.
        sendMessageDelayed(MSG_STOP, 0L);
        logStatus(traceTag, ServiceStatus.State.STOP_SUCCESSFUL);
        return true;
    }

    /**
     * 获取 trace 信息
     *
     * @return trace 信息集合
     */
    public List<TraceInfo> getTraces() {
        // When not started, a stop is queued to release the collector and null is returned, so
        // callers must handle null.
        if (!started) {
            sendMessageDelayed(MSG_STOP, 0L);
            return null;
        }

        return collector.getTraces();
    }

}
