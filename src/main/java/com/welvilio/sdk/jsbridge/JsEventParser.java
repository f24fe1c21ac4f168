/*
 * Turns JSON batches sent from the web page side into EventBean lists. parseEventsForKey reads the
 * array stored under one key and lets Gson build the common EventBean fields. It then walks the
 * raw JSON array at the same index to fill what Gson cannot type on its own: the view info from
 * "evi", the payload from "v" as a class picked by the key, and, for some keys, nested related
 * events from "revts". parseRelatedEvents does the same for those nested arrays, picking the
 * payload class from each event's own type and recursing into deeper "revts".
 */
package com.welvilio.sdk.jsbridge;

import android.text.TextUtils;

import com.welvilio.sdk.agent.business.entity.ActionEventInfoBean;
import com.welvilio.sdk.agent.business.entity.ConsoleEventInfoBean;
import com.welvilio.sdk.agent.business.entity.CrashEventInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomEventMapInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomLog;
import com.welvilio.sdk.agent.business.entity.CustomMetricEventInfo;
import com.welvilio.sdk.agent.business.entity.CustomSpeedTestEventBean;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.EventViewInfoBean;
import com.welvilio.sdk.agent.business.entity.H5EventInfoBean;
import com.welvilio.sdk.agent.business.entity.JSErrorEventInfoBean;
import com.welvilio.sdk.agent.business.entity.NetworkEventInfoBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.agent.business.entity.SpanEventInfoBean;
import com.welvilio.sdk.agent.business.entity.UserInfoChangeBean;
import com.welvilio.sdk.agent.business.entity.ViewEventInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvilio.sdk.common.gson.GsonHolder;
import com.google.gson.reflect.TypeToken;
import com.welvilio.sdk.logging.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public class JsEventParser {
    /**
     * Returns a new list holding one EventBean per array element that has a "v" field, and only
     * when key is one of the switch cases; for any other key the list comes back empty. Any
     * exception inside the try is logged together with the raw input, and the events collected up
     * to that point are returned. For example, {"view":[{"v":{…}},{"t":1}]} with key "view" yields
     * one event whose payload is a ViewEventInfoBean; the second element is dropped for lacking
     * "v".
     */
    public static List<EventBean> parseEventsForKey(String json, String key) {
        List<EventBean> list = new ArrayList<>();
        // An empty string returns the empty list without parsing; this check runs before the try,
        // so it is not covered by the catch below.
        if (json.isEmpty()) {
            return list;
        }
        try {
            Gson gson = GsonHolder.getGson();
            JsonObject asJsonObject = JsonParser.parseString(json).getAsJsonObject();
            // Gson fills the shared EventBean fields from the whole array; parsed and asJsonArray
            // come from the same array, so index i in both refers to the same element.
            List<EventBean> parsed = gson.fromJson(asJsonObject.get(key).toString(), new TypeToken<List<EventBean>>() {
            }.getType());
            JsonArray asJsonArray = asJsonObject.get(key).getAsJsonArray();
            for (int i = 0; i < parsed.size(); i++) {
                EventBean eventBean = parsed.get(i);
                JsonObject item = asJsonArray.get(i).getAsJsonObject();
                if (item.has("v")) {
                    // The payload is kept as JSON text and deserialized only after the switch has
                    // chosen its class.
                    String value = item.get("v").toString();
                    if (item.has("evi")) {
                        // A bad "evi" is logged and skipped on its own, so the event is still kept
                        // with eviForJs unset.
                        try {
                            eventBean.eviForJs = gson.fromJson(item.get("evi").toString(), EventViewInfoBean.class);
                        } catch (Throwable e) {
                            SdkLogger.getInstance().error("js eei error", e);
                        }
                    } else {
                        SdkLogger.getInstance().warn("js evi = null");
                    }
                    // 未知的事件类型不加入结果
                    boolean isKnownType = true;
                    // The key, not any per-item field, picks the payload class, so every event in
                    // one call gets the same payload type.
                    switch (key) {
                        case "action":
                            eventBean.mEventInfo = gson.fromJson(value, ActionEventInfoBean.class);
                            // Only action, h5 and routechange read nested related events; for the
                            // other keys a "revts" field is ignored.
                            if (item.get("revts") != null) {
                                String relatedJson = item.get("revts").toString();
                                if (!TextUtils.isEmpty(relatedJson)) {
                                    eventBean.mRelatedEvents = parseRelatedEvents(relatedJson, gson);
                                }
                            }
                            break;
                        case "view":
                            eventBean.mEventInfo = gson.fromJson(value, ViewEventInfoBean.class);
                            break;
                        case "network":
                            eventBean.mEventInfo = gson.fromJson(value, NetworkEventInfoBean.class);
                            break;
                        case "jserror":
                            eventBean.mEventInfo = gson.fromJson(value, JSErrorEventInfoBean.class);
                            break;
                        case "h5":
                            eventBean.mEventInfo = gson.fromJson(value, H5EventInfoBean.class);
                            if (item.get("revts") != null) {
                                String relatedJson = item.get("revts").toString();
                                if (!TextUtils.isEmpty(relatedJson)) {
                                    eventBean.mRelatedEvents = parseRelatedEvents(relatedJson, gson);
                                }
                            }
                            break;
                        case "userchange":
                            eventBean.mEventInfo = gson.fromJson(value, UserInfoChangeBean.class);
                            break;
                        case "routechange":
                            eventBean.mEventInfo = gson.fromJson(value, RouteChangeEventBean.class);
                            if (item.get("revts") != null) {
                                String relatedJson = item.get("revts").toString();
                                if (!TextUtils.isEmpty(relatedJson)) {
                                    eventBean.mRelatedEvents = parseRelatedEvents(relatedJson, gson);
                                }
                            }
                            break;
                        case "customlog":
                            eventBean.mEventInfo = gson.fromJson(value, CustomLog.class);
                            break;
                        case "custommetric":
                            eventBean.mEventInfo = gson.fromJson(value, CustomMetricEventInfo.class);
                            break;
                        case "crash":
                            eventBean.mEventInfo = gson.fromJson(value, CrashEventInfoBean.class);
                            break;
                        case "speedtest":
                            eventBean.mEventInfo = gson.fromJson(value, CustomSpeedTestEventBean.class);
                            break;
                        case "customevent":
                            eventBean.mEventInfo = gson.fromJson(value, CustomEventMapInfoBean.class);
                            break;
                        case "console":
                            eventBean.mEventInfo = gson.fromJson(value, ConsoleEventInfoBean.class);
                            break;
                        case "span":
                            eventBean.mEventInfo = gson.fromJson(value, SpanEventInfoBean.class);
                            break;
                        default:
                            isKnownType = false;
                            break;
                    }
                    // Reached only for items with "v"; with an unknown key this stays false for
                    // every item.
                    if (isKnownType) {
                        list.add(eventBean);
                    }
                }
            }
        } catch (Throwable e) {
            // Also catches exceptions thrown by parseRelatedEvents, which has no catch of its own,
            // so one bad nested array ends the whole parse.
            SdkLogger.getInstance().error("js 数据处理异常: %s", e);
            SdkLogger.getInstance().error("js 原始数据: %s", json);
        }
        return list;
    }

    /**
     * Returns null, not an empty list, for a null or empty string; otherwise returns the
     * Gson-built list, with payloads attached only to entries that have "v".
     */
    public static List<EventBean> parseRelatedEvents(String json, Gson gson) {
        List<EventBean> list;
        if (!TextUtils.isEmpty(json)) {
            JsonArray asJsonArray = JsonParser.parseString(json).getAsJsonArray();
            // As in parseEventsForKey, the typed list and the raw array are walked in step by
            // index.
            list = gson.fromJson(json, new TypeToken<List<EventBean>>() {
            }.getType());
            // The loop is skipped when Gson gives null or no elements.
            if (!(list == null || asJsonArray == null || list.size() <= 0)) {
                for (int i = 0; i < list.size(); i++) {
                    EventBean eventBean = list.get(i);
                    JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
                    if (asJsonObject.has("v")) {
                        if (asJsonObject.has("evi")) {
                            try {
                                eventBean.eviForJs = gson.fromJson(asJsonObject.get("evi").toString(), EventViewInfoBean.class);
                            } catch (Throwable e) {
                                SdkLogger.getInstance().error("js eei error", e);
                            }
                        } else {
                            SdkLogger.getInstance().warn("js evi = null");
                        }
                        // Only routechange, span and network get a typed payload from "v" here;
                        // for any other type mEventInfo is left as the Gson pass set it.
                        if (TextUtils.equals(eventBean.mEventType, "routechange")) {
                            eventBean.mEventInfo = gson.fromJson(asJsonObject.get("v").toString(), RouteChangeEventBean.class);
                        } else if (TextUtils.equals(eventBean.mEventType, "span")) {
                            eventBean.mEventInfo = gson.fromJson(asJsonObject.get("v").toString(), SpanEventInfoBean.class);
                        } else if (TextUtils.equals(eventBean.mEventType, "network")) {
                            eventBean.mEventInfo = gson.fromJson(asJsonObject.get("v").toString(), NetworkEventInfoBean.class);
                        }
                        // Recursion follows every level of "revts" nesting, so each level becomes
                        // its own mRelatedEvents list.
                        if (asJsonObject.get("revts") != null) {
                            String relatedJson = asJsonObject.get("revts").toString();
                            if (!TextUtils.isEmpty(relatedJson)) {
                                eventBean.mRelatedEvents = parseRelatedEvents(relatedJson, gson);
                            }
                        }
                    }
                }
            }
        } else {
            list = null;
        }
        return list;
    }
}
