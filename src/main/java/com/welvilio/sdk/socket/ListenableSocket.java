package com.welvilio.sdk.socket;

import com.welvilio.sdk.connection.ConnectionListener;

/**
 * A monitored socket a listener can be attached to.
 */
public interface ListenableSocket {

    void setListener(ConnectionListener listener);
}
