package com.welvilio.sdk.socket;

import com.welvilio.sdk.connection.ConnectionCollector;

import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The collector bound to each monitored socket, so that a layer wrapped around a socket reports
 * into the same record.
 */
public class SocketCollectorRegistry {
    private static final Map<Socket, ConnectionCollector> COLLECTORS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void put(Socket socket, ConnectionCollector collector) {
        COLLECTORS.put(socket, collector);
    }

    public static ConnectionCollector get(Socket socket) {
        return socket == null ? null : COLLECTORS.get(socket);
    }
}
