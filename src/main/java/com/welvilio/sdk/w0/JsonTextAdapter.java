package com.welvilio.sdk.w0;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Keeps a custom event's "info" as JSON: JSON object or array text is written as that JSON, not
 * as a quoted string, and any JSON read back becomes its text.
 */
public class JsonTextAdapter extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        JsonElement json;
        try {
            json = JsonParser.parseString(value);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json != null && (json.isJsonObject() || json.isJsonArray())) {
            out.jsonValue(json.toString());
        } else {
            out.value(value);
        }
    }

    @Override
    public String read(JsonReader in) throws IOException {
        JsonElement json = JsonParser.parseReader(in);
        if (json.isJsonNull()) {
            return null;
        }
        return json.isJsonPrimitive() ? json.getAsString() : json.toString();
    }
}
