// Stand-in for the Flutter engine's Dart executor: the BinaryMessenger between the plugins and the
// Dart side. Here the Dart side is whoever hosts the engine (the console, a test): it delivers
// Dart's messages with dispatch() and receives the platform's through its DartReceiver.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.TreeMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new TreeMap<>();
    private DartReceiver dartReceiver;

    public interface DartReceiver {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        if (dartReceiver != null) {
            dartReceiver.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /** Delivers a message from Dart; with no handler on the channel the reply is empty. */
    public void dispatch(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public Iterable<String> channels() {
        return handlers.keySet();
    }
}
