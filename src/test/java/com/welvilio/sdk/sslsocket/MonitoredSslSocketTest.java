/*
 * Runs a real TLS exchange over loopback. It checks that MonitoredSslSocket, wrapped around an
 * already connected plain socket, reports the traffic to the ConnectionCollector registered for
 * that socket. A server thread echoes the bytes it reads twice, so the client sends 5 bytes and
 * must receive 10. The test then checks those counts, the host and the handshake time in the
 * collector, and the number of listener calls.
 */
package com.welvilio.sdk.sslsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.connection.ConnectionCollector;
import com.welvilio.sdk.socket.SocketCollectorRegistry;

import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MonitoredSslSocketTest {

    /** M10: a TLS connection's bytes are counted through the monitored streams, its handshake timed. */
    @Test
    public void countsTheBytesOfATlsConnection() throws Exception {
        // Server key and client trust both come from one PKCS12 resource loaded with this
        // password, so the client trusts the certificate the server presents.
        char[] password = "welvilio".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/welvilio/tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket peer = server.accept()) {
                    byte[] buffer = new byte[5];
                    // A single read of up to five bytes. Writing buffer[0..n) twice is what makes
                    // the client expect 10 bytes back.
                    int n = peer.getInputStream().read(buffer);
                    peer.getOutputStream().write(buffer, 0, n);
                    peer.getOutputStream().write(buffer, 0, n);
                    peer.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            });
            echo.start();

            Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            ConnectionCollector collector = new ConnectionCollector();
            // The collector is registered under the plain socket before wrapping, and only the
            // plain socket is passed on, yet the assertions read their counts from this collector.
            SocketCollectorRegistry.put(plain, collector);
            MonitoredSslSocket socket = new MonitoredSslSocket(plain, "localhost", server.getLocalPort(), true,
                    new SSLParametersImpl(null, trust.getTrustManagers(), null));
            List<String> handshakes = new ArrayList<>();
            // The listener records the host of each handshake, and exactly one call is expected.
            socket.setListener((host, millis) -> handshakes.add(host));

            socket.startHandshake();
            OutputStream out = socket.getOutputStream();
            out.write("hello".getBytes("UTF-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] reply = new byte[10];
            int read = 0;
            // The ten bytes may arrive over several reads, so the loop reads into the remaining
            // space until the buffer is full.
            while (read < reply.length) {
                read += in.read(reply, read, reply.length - read);
            }
            socket.close();
            // The join is capped at five seconds so a server thread that does not finish cannot
            // hang the run.
            echo.join(5000);

            assertEquals("hellohello", new String(reply, "UTF-8"));
            // The counts are the 5 application bytes sent and the 10 received, not the larger
            // totals that TLS records and the handshake would add.
            assertEquals(5, collector.getBytesSent());
            assertEquals(10, collector.getBytesReceived());
            assertEquals("localhost", collector.getHost());
            // The handshake time is only checked to be non-negative, since a loopback handshake
            // can take under a millisecond.
            assertTrue(collector.getHandshakeMillis() >= 0);
            assertEquals(1, handshakes.size());
        }
    }
}
