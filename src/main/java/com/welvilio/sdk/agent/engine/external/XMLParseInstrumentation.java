/*
 * Forwards layout inflation to LayoutInflater or View.inflate unchanged. SharedPreferences come
 * from the context as usual, then are wrapped in SharedPrefsTracer together with the file's name.
 */
package com.welvilio.sdk.agent.engine.external;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvilio.sdk.prefs.SharedPrefsTracer;

/**
 * 插桩入口：布局解析与 SharedPreferences 获取，执行被包装的原始调用。
 */
public class XMLParseInstrumentation {

    /**
     * Without an attachToRoot flag, the new view is attached to root whenever root is non-null,
     * following LayoutInflater's rule.
     */
    public static View inflate(LayoutInflater inflater, int resource, ViewGroup root) {
        return inflater.inflate(resource, root);
    }

    public static View inflate(LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(resource, root, attachToRoot);
    }

    public static View inflate(Context context, int resource, ViewGroup root) {
        return View.inflate(context, resource, root);
    }

    /**
     * The preferences come wrapped by SharedPrefsTracer, which traces their reads and commits
     * while the agent is enabled.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return SharedPrefsTracer.wrap(context.getSharedPreferences(name, mode), name);
    }
}
