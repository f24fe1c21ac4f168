package com.valderex.valderex_flutter_weighter.bluetoochlibble.inter;

/**
 * The link's state, as BluetoothProfile's: STATE_CONNECTED once the scale is connected and sends
 * its readings, STATE_DISCONNECTED when the connection fails or ends.
 */
public interface IBluetoochState {
    void callbackState(int state, String message);
}
