/*
 * Wraps an OpenSSL socket so that its traffic and handshake timing are reported to a
 * ConnectionCollector. The constructor reuses the collector registered for the wrapped plain
 * socket, or creates a new one. Each stream returned is wrapped with that collector.
 * startHandshake records the host and the elapsed milliseconds. Listeners set on this socket are
 * passed to the collector.
 */
package com.welvilio.sdk.sslsocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper;
import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

import com.welvilio.sdk.clock.SdkClock;
import com.welvilio.sdk.connection.ConnectionListener;
import com.welvilio.sdk.logging.SdkLogger;

public final class MonitoredSslSocket extends OpenSSLSocketImplWrapper implements com.welvilio.sdk.socket.ListenableSocket {

    private String host;

    private com.welvilio.sdk.connection.ConnectionCollector collector;

    /**
     * initCollector runs before host is assigned. Only startHandshake reads host.
     */
    protected MonitoredSslSocket(Socket socket, String host, int port, boolean autoClose, SSLParametersImpl sslParameters) throws IOException {
        super(socket, host, port, autoClose, sslParameters);
        initCollector(socket);
        this.host = host;
    }

    // Reuses the collector already bound to the wrapped socket, if any
    private void initCollector(Socket socket){
        com.welvilio.sdk.connection.ConnectionCollector registered = com.welvilio.sdk.socket.SocketCollectorRegistry.get(socket);
        if (registered != null) {
            collector = registered;
        } else {
            collector = new com.welvilio.sdk.connection.ConnectionCollector();
        }
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        // A stream that is already monitored is returned as is, so repeated calls never wrap it
        // twice. If wrapping throws, the error is logged and the plain stream is returned.
        try {
            InputStream inputStream = super.getInputStream();
            if (inputStream == null) {
                return null;
            }
            if (inputStream instanceof MonitoredInputStream) {
                return inputStream;
            }
            return new MonitoredInputStream(collector, inputStream);
        } catch (Throwable t) {
            SdkLogger.error("bopenSSLSocketImplWrapper error:" + t);
            return super.getInputStream();
        }
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        // Mirrors getInputStream: a stream that is already monitored is reused, and any failure
        // falls back to the unwrapped stream.
        try {
            OutputStream outputStream = super.getOutputStream();
            if (outputStream == null) {
                return null;
            }
            if (outputStream instanceof MonitoredOutputStream) {
                return outputStream;
            }
            return new MonitoredOutputStream(collector, outputStream);
        } catch (Throwable t) {
            SdkLogger.error("bopenSSLSocketImplWrapper error:" + t);
            return super.getOutputStream();
        }
    }

    @Override
    public final void startHandshake() throws IOException {
        // Timing is recorded only when the handshake succeeds. An IOException propagates with
        // nothing recorded.
        try {
            long startMillis = SdkClock.now();
            super.startHandshake();
            // Example: a clock of 1000 before and 1250 after records 250 for the host. The long
            // difference is narrowed to int.
            collector.recordHandshake(host, (int) (SdkClock.now() - startMillis));
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public void setListener(ConnectionListener listener) {
        collector.setListener(listener);
    }

}
