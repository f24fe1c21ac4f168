package com.welvilio.sdk.agent.business.entity;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The info of a JS "network" event.
 * The JS sends its own keys; the bean keeps them all, as they came.
 */
public class NetworkEventInfoBean extends LinkedHashMap<String, JsonElement> {
}
