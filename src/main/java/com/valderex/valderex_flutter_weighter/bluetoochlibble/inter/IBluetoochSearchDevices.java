package com.valderex.valderex_flutter_weighter.bluetoochlibble.inter;

/** The devices found so far by a search, as a JSON list of BLEDevice. */
public interface IBluetoochSearchDevices {
    void callbackState(String str);
}
