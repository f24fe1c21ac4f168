package com.selvitro.kit;

/**
 * Told of each gain and zoom change of a probe setting (ImagingSetting.setEventLogger).
 */
public interface EventListener {
    void onEvent(String probeId, String key, String value);
}
