/*
 * Returns what JSONObject.toString gives: the object's compact JSON text.
 */
package com.welvilio.sdk.agent.engine.external;

import org.json.JSONObject;

/**
 * 插桩入口：JSONObject 序列化，执行被包装的原始调用。
 */
public class JSONObjectInstrumentation {

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
