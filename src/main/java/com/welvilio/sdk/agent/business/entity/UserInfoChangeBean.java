package com.welvilio.sdk.agent.business.entity;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The info of a JS "userchange" event.
 * The JS sends its own keys; the bean keeps them all, as they came.
 */
public class UserInfoChangeBean extends LinkedHashMap<String, JsonElement> {
}
