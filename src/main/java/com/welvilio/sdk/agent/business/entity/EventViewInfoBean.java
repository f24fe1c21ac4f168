package com.welvilio.sdk.agent.business.entity;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The view a JS event happened in ("evi").
 * The JS sends its own keys; the bean keeps them all, as they came.
 */
public class EventViewInfoBean extends LinkedHashMap<String, JsonElement> {
}
