/*
 * Forwards each call to the Gson instance passed in, unchanged, so results and exceptions are
 * Gson's own.
 */
package com.welvilio.sdk.agent.engine.external;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * 插桩入口：Gson 序列化与反序列化，执行被包装的原始调用。
 */
public class GsonInstrumentation {

    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(Gson gson, JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * The Type overload serves generic targets, such as a List of a bean, that a Class cannot
     * express.
     */
    public static <T> T fromJson(Gson gson, String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static String toJson(Gson gson, Object src) {
        return gson.toJson(src);
    }
}
