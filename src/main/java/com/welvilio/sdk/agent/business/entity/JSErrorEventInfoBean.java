package com.welvilio.sdk.agent.business.entity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * The info of a JS error event. The JS sends its own keys (message, stack…): the bean keeps the
 * object whole, as it came, with its "type" in {@link #type}.
 */
@JsonAdapter(JSErrorEventInfoBean.Adapter.class)
public class JSErrorEventInfoBean {
    public String type;
    public JsonObject data = new JsonObject();

    static class Adapter implements JsonDeserializer<JSErrorEventInfoBean>, JsonSerializer<JSErrorEventInfoBean> {
        @Override
        public JSErrorEventInfoBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JSErrorEventInfoBean bean = new JSErrorEventInfoBean();
            bean.data = json.getAsJsonObject();
            JsonElement type = bean.data.get("type");
            bean.type = type == null || type.isJsonNull() ? null : type.getAsString();
            return bean;
        }

        @Override
        public JsonElement serialize(JSErrorEventInfoBean bean, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = bean.data.deepCopy();
            if (bean.type != null) {
                json.addProperty("type", bean.type);
            }
            return json;
        }
    }
}
