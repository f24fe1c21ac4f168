/*
 * Wraps org.json objects in Node, whose getters replace missing or wrongly typed fields with empty
 * values ("" , 0, an empty Node or an empty array). A caller can chain reads such as
 * getNode("a").getString("b") without null checks. Writes through a Node go straight into the
 * wrapped JSONObject, which toJson exposes.
 */
package com.tellevik.upbc.cashier.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 报文读写：读取缺失的字段得到空值，不抛异常
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * 非法 JSON 得到空节点
     */
    public static Node parse(String json) {
        try {
            return new Node(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return create();
        }
    }

    public static Node create() {
        return new Node(new JSONObject());
    }

    public static Node fromArray(JSONArray array, int index) {
        // optJSONObject is null when the index is out of range or the element is not an object;
        // both cases give an empty Node.
        JSONObject json = array.optJSONObject(index);
        return json == null ? create() : new Node(json);
    }

    public static final class Node {

        private final JSONObject json;

        Node(JSONObject json) {
            this.json = json;
        }

        public Node put(String key, String value) {
            try {
                // In org.json a null value removes the key, so a missing query parameter leaves no
                // entry.
                json.put(key, value);
            } catch (JSONException e) {
                // a null key only
            }
            return this;
        }

        public JSONObject toJson() {
            // Returns the wrapped object itself, so later puts on this Node show in it.
            return json;
        }

        /**
         * 缺失或 null 得到 ""
         */
        public String getString(String key) {
            // isNull covers both a missing key and a JSON null, which optString would otherwise
            // render as "null"; numbers come back as text, for example 12 as "12".
            return json.isNull(key) ? "" : json.optString(key);
        }

        public Node getNode(String key) {
            JSONObject node = json.optJSONObject(key);
            // The new Node shares the nested object, so writes to it change the parent.
            return node == null ? create() : new Node(node);
        }

        /**
         * 缺失得到空数组
         */
        public JSONArray getArray(String key) {
            JSONArray array = json.optJSONArray(key);
            // The fallback array is fresh and not attached to this object.
            return array == null ? new JSONArray() : array;
        }

        public int getInt(String key) {
            // Missing or non-numeric fields give 0; a numeric string "3" gives 3 and 2.9 gives 2.
            return json.optInt(key);
        }
    }
}
