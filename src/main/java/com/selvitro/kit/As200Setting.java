package com.selvitro.kit;

/**
 * The setting of an AS200 probe from its SSID line, e.g. "AS200 AF0001" (serial AS2000001).
 */
public class As200Setting extends CinemaSeries {

    public As200Setting(String ssid) {
        super(ssid);
        setDisplayName("AS200");
    }
}
