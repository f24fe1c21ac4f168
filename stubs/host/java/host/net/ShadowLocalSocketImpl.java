// Stand-in transport for android.net.LocalSocket under Robolectric, which gives it none (the
// native socket calls do nothing there, so connect fails with "socket not created"). A local
// socket name is served on a loopback TCP port that listen(name) opens for a stand-in server;
// LocalSocket.connect(name) reaches it there, and a name nobody serves refuses the connection.
// Registered for every Robolectric session in src/test/resources/robolectric.properties.
package host.net;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<String, ServerSocket> SERVED = new ConcurrentHashMap<>();

    private Socket socket;

    /** Serves the local socket name: the server socket that LocalSocket.connect(name) reaches. */
    public static synchronized ServerSocket listen(String name) throws IOException {
        ServerSocket served = SERVED.get(name);
        if (served != null && !served.isClosed()) {
            throw new IOException("Address already in use: " + name);
        }
        served = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        SERVED.put(name, served);
        return served;
    }

    @Implementation
    public void create(int sockType) {
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        ServerSocket served = SERVED.get(address.getName());
        if (served == null || served.isClosed()) {
            throw new IOException("Connection refused: " + address.getName());
        }
        socket = new Socket(served.getInetAddress(), served.getLocalPort());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected int available() throws IOException {
        return connected().getInputStream().available();
    }

    @Implementation
    public void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) {
            connected().setSoTimeout((Integer) value);
        }
    }

    @Implementation
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("socket not connected");
        }
        return socket;
    }
}
