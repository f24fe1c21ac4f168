// Stand-in for Flutter's PlatformViewFactory (the Flutter engine is a host that cannot be had here).
// The host hands the creation params to create() already decoded, so the codec is not used.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
