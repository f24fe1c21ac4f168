package com.valderex.valderex_flutter_weighter.bluetoochlibble.inter;

/** What the connected scale sends (its readings), as text. */
public interface IBluetoochMessage {
    void callbackState(String message);
}
