package com.valderex.valderex_flutter_weighter.bluetoochlibble.bean;

/** An event for Flutter: a state code and its message. */
public class CallBackFlutterBean {
    /** message: the devices found, a JSON list of BLEDevice */
    public static final int STATE_SEARCH_DEVICES = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECT_OK = 3;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_WEIGHTING = 5;
    /** message: what the scale sent */
    public static final int STATE_MESSAGE = 6;

    public int code;
    public String message;
}
