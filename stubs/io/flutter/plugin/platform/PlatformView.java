// Stand-in for Flutter's PlatformView (the Flutter engine is a host that cannot be had here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
