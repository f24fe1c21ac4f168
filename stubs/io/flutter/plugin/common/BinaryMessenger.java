// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host that cannot be had here).
// Messages cross as Java objects (MethodCall, reply envelopes) instead of codec bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Handles the messages Dart sends on {@code channel}; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message from the platform to Dart; the reply may be null. */
    void send(String channel, Object message, BinaryReply callback);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** An Object[] {"success", value} or {"error", code, message, details}; null: not implemented. */
        void reply(Object reply);
    }
}
