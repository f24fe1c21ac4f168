/*
 * Wraps a SharedPreferences.Editor so that writes are traced. Every put, remove and clear goes
 * straight to the wrapped editor and returns this wrapper, so a chained call still ends in the
 * traced commit or apply. Those two open a record named after the tag before the wrapped call and
 * close it afterwards. The caller supplies the tag, for example "prefs" gives "prefs/commit".
 */
package com.welvilio.sdk.prefs;

import android.content.SharedPreferences;

import com.welvilio.sdk.agent.engine.external.MethodInfo;

import java.util.Set;

/**
 * The editor SharedPrefsTracer hands out: edits go to the wrapped editor, and its commit and apply
 * are traced as "tag/commit" and "tag/apply" (type 9), as the tracer traces reads.
 */
public class TracingEditor implements SharedPreferences.Editor {
    /**
     * Receives every edit; this class keeps no pending changes of its own.
     */
    private final SharedPreferences.Editor delegate;
    private final String tag;

    public TracingEditor(SharedPreferences.Editor delegate, String tag) {
        this.delegate = delegate;
        this.tag = tag;
    }

    /**
     * Returning this rather than the delegate keeps a chain such as putString(...).apply() on the
     * traced path.
     */
    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        delegate.putString(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        delegate.putStringSet(key, values);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        delegate.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        delegate.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        delegate.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        delegate.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        delegate.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        delegate.clear();
        return this;
    }

    @Override
    public boolean commit() {
        // The record name is built on each call, so tag "user" gives "user/commit".
        String name = tag + "/commit";
        MethodInfo.beforeMethod(name, 9);
        try {
            return delegate.commit();
        } finally {
            // In finally, so the record is closed even when the wrapped commit throws, and the
            // boolean result is passed through unchanged.
            MethodInfo.afterMethod(name, 9);
        }
    }

    @Override
    public void apply() {
        String name = tag + "/apply";
        MethodInfo.beforeMethod(name, 9);
        try {
            // The record covers only this call; SharedPreferences.apply returns before its disk
            // write finishes.
            delegate.apply();
        } finally {
            MethodInfo.afterMethod(name, 9);
        }
    }
}
