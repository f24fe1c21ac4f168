package com.welvilio.sdk.common.gson;

import com.google.gson.Gson;

/**
 * The SDK's one shared Gson instance.
 */
public class GsonHolder {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
