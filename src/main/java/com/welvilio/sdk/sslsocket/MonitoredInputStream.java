/*
 * Wraps a socket's input stream and adds each byte actually read to the collector's received
 * count. End of stream and empty reads add nothing.
 */
package com.welvilio.sdk.sslsocket;

import com.welvilio.sdk.connection.ConnectionCollector;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read into the collector.
 */
public class MonitoredInputStream extends FilterInputStream {
    private final ConnectionCollector collector;

    public MonitoredInputStream(ConnectionCollector collector, InputStream in) {
        super(in);
        this.collector = collector;
    }

    @Override
    public int read() throws IOException {
        // super.read returns -1 at end of stream, so only a real byte (0 to 255) is counted.
        int b = super.read();
        if (b >= 0) {
            collector.addBytesReceived(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // FilterInputStream forwards this straight to the wrapped stream, so a bulk read is
        // counted once here. A result of -1 at end, or 0 when length is 0, adds nothing.
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            collector.addBytesReceived(count);
        }
        return count;
    }
}
