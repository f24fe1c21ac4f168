// Stand-in for the Flutter engine's plugin registry (the Flutter engine is a host that cannot be
// had here).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
