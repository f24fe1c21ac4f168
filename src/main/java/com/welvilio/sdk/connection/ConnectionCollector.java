/*
 * Accumulates one connection's byte counts and handshake result under the object's own lock. Each
 * handshake is passed on to a listener, if one is set.
 */
package com.welvilio.sdk.connection;

/**
 * What one monitored connection did: the bytes it sent and received and its TLS handshake.
 */
public class ConnectionCollector {
    private long bytesSent;
    private long bytesReceived;
    private String host;
    private int handshakeMillis = -1;
    private volatile ConnectionListener listener;

    public synchronized void addBytesSent(int count) {
        bytesSent += count;
    }

    public synchronized void addBytesReceived(int count) {
        bytesReceived += count;
    }

    public void recordHandshake(String host, int millis) {
        synchronized (this) {
            this.host = host;
            this.handshakeMillis = millis;
        }
        // The listener is read once into a local and called outside the lock, so the callback runs
        // without holding this object. A concurrent setListener(null) cannot clear it between the
        // check and the call.
        ConnectionListener l = listener;
        if (l != null) {
            l.onHandshake(host, millis);
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    public synchronized String getHost() {
        return host;
    }

    /**
     * -1 until the handshake finished.
     */
    public synchronized int getHandshakeMillis() {
        return handshakeMillis;
    }
}
