// Stand-in for Flutter's StandardMessageCodec (the Flutter engine is a host that cannot be had here).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
