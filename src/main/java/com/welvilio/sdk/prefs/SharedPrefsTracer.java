/*
 * Wraps a SharedPreferences object in a dynamic proxy that reports each get* read to MethodInfo as
 * a traced call named after the tag, method and key. wrap builds the proxy around TracingHandler.
 * The handler brackets each read with beforeMethod and afterMethod, answers edit with a
 * TracingEditor around the real editor, and forwards every other call unchanged.
 */
package com.welvilio.sdk.prefs;

import android.content.SharedPreferences;

import com.welvilio.sdk.agent.engine.external.MethodInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * SharedPreferences 插桩包装层。
 * 通过动态代理将原始 SharedPreferences 的读取方法（get*）埋点为追踪节点，
 * edit 返回带追踪能力的编辑器包装。
 */
public class SharedPrefsTracer {

    /**
     * 对给定的 SharedPreferences 实例创建追踪代理。
     * 读方法（get*）在调用前后记录追踪节点；
     * edit 返回编辑器包装。
     *
     * @param source 原始 SharedPreferences 实例（如 {@code getSharedPreferences(name, mode)}）
     * @param tag    当前 SharedPreferences 的逻辑标签（用于追踪节点标识）
     * @return 带追踪能力的 SharedPreferences 代理，创建失败时返回原始实例
     */
    public static SharedPreferences wrap(SharedPreferences source, String tag) {
        try {
            // getInterfaces lists only the interfaces the concrete class declares itself; if
            // SharedPreferences is not among them the cast fails and the catch returns source
            // unwrapped, as it also does for a null source.
            return (SharedPreferences) Proxy.newProxyInstance(
                    source.getClass().getClassLoader(),
                    source.getClass().getInterfaces(),
                    new TracingHandler(source, tag)
            );
        } catch (Throwable th) {
            return source; // 降级：代理创建失败返回原始实例
        }
    }

    /**
     * 追踪调用处理器
     */
    private static class TracingHandler implements InvocationHandler {
        private final SharedPreferences delegate;
        private final String prefix;

        public TracingHandler(SharedPreferences target, String prefix) {
            this.delegate = target;
            this.prefix = prefix;
        }

        /**
         * 构建当前方法调用的追踪名称，键名最多保留 20 个字符。
         */
        private String describeCall(String methodName, Object[] args) {
            try {
                // Calls like getAll pass no arguments and get the plain "prefix/method" name. For
                // prefix "cfg" and key "abcdefghijklmnopqrstuvwxyz", getString is named
                // "cfg/getString(abcdefghijklmnopqrst)". A null or non-String first argument
                // throws here and also falls back to the plain name.
                if (args != null && args.length > 0) {
                    String key = (String) args[0];
                    String shortKey = key.length() > 20 ? key.substring(0, 20) : key;
                    return String.format("%s/%s(%s)", prefix, methodName, shortKey);
                }
            } catch (Exception ignored) {
                // 不影响主流程
            }
            return String.format("%s/%s", prefix, methodName);
        }

        private void beginCall(String callName) {
            MethodInfo.beforeMethod(callName, 9);
        }

        private void endCall(String callName) {
            MethodInfo.afterMethod(callName, 9);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            // get* 方法：包装原有读逻辑
            if (methodName.startsWith("get")) {
                String callName = describeCall(methodName, args);
                beginCall(callName);
                try {
                    return method.invoke(delegate, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the delegate's own exception so callers see the same exception type
                    // as with an unwrapped call.
                    throw e.getCause();
                } finally {
                    // Placed in finally so every beginCall is matched by an endCall, even when the
                    // read throws.
                    endCall(callName);
                }
            }

            // edit 方法：返回带追踪能力的编辑器包装
            if (methodName.equals("edit")) {
                // Each edit call opens a new editor on the delegate and wraps it with the same
                // tag.
                SharedPreferences.Editor originalEditor = delegate.edit();
                return new TracingEditor(
                        originalEditor,
                        prefix
                );
            }

            // 其余方法（contains、registerOnSharedPreferenceChangeListener 等）代理直接穿透
            try {
                // Also reached for equals, hashCode and toString, which the proxy routes through
                // invoke, so they answer for the delegate.
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
