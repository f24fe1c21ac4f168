// Stand-in for Flutter's MethodChannel (the Flutter engine is a host that cannot be had here).
package io.flutter.plugin.common;

/**
 * Unlike Flutter's MethodChannel, this one has no invokeMethod, so the platform cannot call Dart
 * through it.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(Object message, final BinaryMessenger.BinaryReply reply) {
                try {
                    handler.onMethodCall((MethodCall) message, new Result() {
                        private boolean submitted;

                        // as in Flutter, a call takes one reply
                        private void submit(Object envelope) {
                            if (submitted) {
                                throw new IllegalStateException("Reply already submitted");
                            }
                            submitted = true;
                            reply.reply(envelope);
                        }

                        @Override
                        public void success(Object result) {
                            submit(new Object[]{"success", result});
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            submit(new Object[]{"error", errorCode, errorMessage, errorDetails});
                        }

                        @Override
                        public void notImplemented() {
                            submit(null);
                        }
                    });
                } catch (RuntimeException e) {
                    // Flutter sends the exception's message plus its stack trace; here only
                    // toString() is sent.
                    reply.reply(new Object[]{"error", "error", e.toString(), null});
                }
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
