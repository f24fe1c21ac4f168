// Stand-in for Flutter's PlatformViewRegistry (the Flutter engine is a host that cannot be had here).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
