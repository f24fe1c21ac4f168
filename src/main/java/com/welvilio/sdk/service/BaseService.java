package com.welvilio.sdk.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.sdk.config.SdkConfig;
import com.welvilio.sdk.logging.SdkLogger;
import com.welvilio.sdk.status.ServiceStatus;

/**
 * An SDK service that does its work on its own thread: messages sent to it reach handleMessage
 * there. Messages sent while the thread is not running are dropped.
 */
public abstract class BaseService {
    protected final SdkConfig config;
    protected String threadName;
    private HandlerThread thread;
    private Handler handler;

    public BaseService(SdkConfig config) {
        this.config = config;
    }

    protected synchronized void initThread(String name) {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseService.this.handleMessage(msg);
            }
        };
    }

    protected synchronized void quitThread() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public synchronized void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    public synchronized void sendMessageDelayed(int what, long delayMillis) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    protected void logStatus(String tag, ServiceStatus.State state) {
        SdkLogger.getLogger().info("%s %s", tag, state);
    }

    protected abstract void handleMessage(Message msg);

    /**
     * @return true when the service started
     */
    public abstract boolean start();

    /**
     * @return true when the service stopped
     */
    public abstract boolean stop();
}
