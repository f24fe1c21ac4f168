package com.valderex.valderex_flutter_weighter.bluetoochlibble.inter;

/**
 * The link's state: 2 once the scale is connected and sends its readings, 0 when the connection
 * fails or ends.
 */
public interface IBluetoochState {
    void callbackState(int state, String message);
}
