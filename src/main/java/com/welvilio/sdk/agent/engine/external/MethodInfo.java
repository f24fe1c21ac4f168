package com.welvilio.sdk.agent.engine.external;

import android.view.View;
import android.widget.AdapterView;

import com.welvilio.sdk.trace.EventTracker;

/**
 * 插桩入口：点击事件与方法追踪的起止点。
 */
public class MethodInfo {

    public static void onClickEventEnter(View view, Object owner) {
    }

    public static void onClickEventEnd() {
    }

    public static void onItemClickEnter(AdapterView<?> parent, int position, Object owner) {
    }

    public static void onItemClickEnd() {
    }

    /**
     * A traced method (name, type) starts on this thread; the event tracker puts it in the thread's
     * tree of open events, and afterMethod closes it.
     */
    public static void beforeMethod(String name, int type) {
        EventTracker.getInstance().onStart(methodId(name), type, name);
    }

    public static void afterMethod(String name, int type) {
        EventTracker.getInstance().onEnd(methodId(name), type, name);
    }

    private static String methodId(String name) {
        return name + '@' + Thread.currentThread().getId();
    }
}
