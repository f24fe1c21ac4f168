/*
 * Wraps a socket's output stream and adds each byte written to the collector's sent count. A byte
 * is counted only after the wrapped write returns, so a write that throws is not counted.
 */
package com.welvilio.sdk.sslsocket;

import com.welvilio.sdk.connection.ConnectionCollector;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written into the collector.
 */
public class MonitoredOutputStream extends FilterOutputStream {
    private final ConnectionCollector collector;

    public MonitoredOutputStream(ConnectionCollector collector, OutputStream out) {
        super(out);
        this.collector = collector;
    }

    @Override
    public void write(int b) throws IOException {
        // Counted after the write, so an IOException leaves the count unchanged.
        out.write(b);
        collector.addBytesSent(1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Calling out.write directly skips FilterOutputStream's byte-by-byte loop. That loop would
        // go through write(int) and count each byte a second time.
        out.write(buffer, offset, length);
        collector.addBytesSent(length);
    }
}
