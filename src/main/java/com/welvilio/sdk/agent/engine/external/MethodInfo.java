package com.welvilio.sdk.agent.engine.external;

import android.view.View;
import android.widget.AdapterView;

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

    public static void beforeMethod(String name, int type) {
    }

    public static void afterMethod(String name, int type) {
    }
}
