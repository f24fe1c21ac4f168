package com.welvilio.sdk.connection;

/**
 * Told when a monitored connection has finished its TLS handshake.
 */
public interface ConnectionListener {

    void onHandshake(String host, int millis);
}
