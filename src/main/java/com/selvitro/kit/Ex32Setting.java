package com.selvitro.kit;

/**
 * The setting of an EX-32 probe from its SSID line, e.g. "EX-32 AF0001" (channel 6, serial
 * EX320001).
 */
public class Ex32Setting extends CinemaSeries {

    public Ex32Setting(String ssid) {
        super(ssid);
        setDisplayName("EX32");
    }
}
