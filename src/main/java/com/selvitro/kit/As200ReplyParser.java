package com.selvitro.kit;

/**
 * The setting of an AS200 probe from its SSID line, e.g. "AS200 AF0001" (serial AS2000001).
 */
public class As200ReplyParser extends CinemaSeries {

    public As200ReplyParser(String ssid) {
        super(ssid);
        setDisplayName("AS200");
    }
}
