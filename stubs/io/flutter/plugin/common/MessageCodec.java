// Stand-in for Flutter's MessageCodec (the Flutter engine is a host that cannot be had here). The
// host hands messages on as Java values, so nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
