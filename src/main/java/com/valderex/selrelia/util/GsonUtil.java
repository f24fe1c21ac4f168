/*
 * Converts between JSON strings and Java objects through one static Gson instance, passing every
 * conversion through GsonInstrumentation. The readers return null for null or empty input and
 * catch conversion failures, logging them. What a caller gets on failure differs by method.
 */
package com.valderex.selrelia.util;

import android.text.TextUtils;
import android.util.Log;

import com.welvilio.sdk.agent.engine.external.GsonInstrumentation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonUtil {

    private static Gson gson = new Gson();

    private GsonUtil() {
    }

    /**
     * Null comes back both for empty input and when conversion throws, so a null result does not
     * show which of the two happened.
     */
    public static <T> T toBean(String json, Class<T> classOf) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        T t = null;
        try {
            Gson gsonInstance = getGsonInstance();
            // gsonInstance is never null, so this test is always false and the GsonInstrumentation
            // branch runs; the same holds in every method below.
            if(!(gsonInstance instanceof Gson)) {
            t = gsonInstance.fromJson(json, classOf);
            } else {
            t = GsonInstrumentation.fromJson(gsonInstance,json, classOf);
            }
        } catch (Exception e) {
            Log.e("zxxe", "toClass>>>>>>>>>>e=" + e);
        }
        return t;
    }

    /**
     * A null object gives the empty string, and so does a null result from the conversion;
     * exceptions are not caught here.
     */
    public static String toJson(Object object) {
        String json = "";
        if (object != null) {
            Gson gsonInstance = getGsonInstance();
            if(!(gsonInstance instanceof Gson)) {
               json = gsonInstance.toJson(object);
            } else {
                json = GsonInstrumentation.toJson(gsonInstance,object);
            }
            if (json == null) {
                json = "";
            }
        }
        return json;
    }

    /**
     * The input must be a JSON array, which is split into elements that are converted one by one.
     * If the text is not an array, or an element fails, the error is logged and the list built so
     * far is returned. For example, a three-element array whose second element fails yields a list
     * holding only the first.
     */
    public static <T> List<T> toListClass(String json, Class<T> classOf) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        List<T> list = new ArrayList<>();
        JsonArray array = null;
        try {
            array = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement elem : array) {
                Gson gsonInstance = getGsonInstance();
                T t = null;
                if(!(gsonInstance instanceof Gson)) {
                    t = gsonInstance.fromJson(elem, classOf);
                } else {
                    t = GsonInstrumentation.fromJson(gsonInstance,elem, classOf);

                }
                list.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("zxxe", "toListClass>>>>>>>>>>e=" + e);
        }
        return list;
    }

    public static List<String> toListString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The list starts empty, so a conversion that throws returns an empty list rather than
        // null.
        List<String> list = new ArrayList<>();
        try {
            Gson gsonInstance = getGsonInstance();
            if(!(gsonInstance instanceof Gson)) {
                list = gsonInstance.fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            } else {
                list = GsonInstrumentation.fromJson(gsonInstance,json, new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            Log.e("zxxe", "toListString>>>>>>>>>>e=" + e);
        }
        return list;
    }
    /**
     * T is erased at runtime, so the map's values are not checked against the caller's T. Null
     * comes back for empty input and on failure.
     */
    public static  <T> Map<String,T>  toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Map<String,T> map =null;
        try {
            Gson gsonInstance = getGsonInstance();
            if(!(gsonInstance instanceof Gson)) {
                map = gsonInstance.fromJson(json, new TypeToken<Map<String,T>>() {
                }.getType());
            } else {
                map = GsonInstrumentation.fromJson(gsonInstance,json, new TypeToken<Map<String,T>>() {
                }.getType());
            }
        } catch (Exception e) {
            Log.e("zxxe", "toListString>>>>>>>>>>e=" + e);
        }
        return map;
    }

    public static List<Map<String, Object>> toListMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // As in toListString, a failed conversion leaves this empty list as the result.
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Gson gsonInstance = getGsonInstance();
            if(!(gsonInstance instanceof Gson)) {
                list = gsonInstance.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
                }.getType());
            } else {
                list =  GsonInstrumentation.fromJson(gsonInstance,json, new TypeToken<List<Map<String, Object>>>() {
                }.getType());
            }
        } catch (Exception e) {
            Log.e("zxxe", "toListMap>>>>>>>>>>e=" + e);
        }
        return list;
    }

    /**
     * A new instance is made only if the field is null; the field is set at class load, so the
     * first instance is reused.
     */
    private static Gson getGsonInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

}
