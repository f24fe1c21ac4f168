package com.selvitro.kit;

/**
 * What the host API (SmartSetting) asks of the screen that shows the probe.
 */
public interface ProbeCallback {
    void goBack();

    void exportFromProbe();

    void disconnect();

    void onModeChanged(int mode);
}
