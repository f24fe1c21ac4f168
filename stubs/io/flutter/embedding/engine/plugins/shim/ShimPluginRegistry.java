// Stand-in for Flutter's ShimPluginRegistry, through which an app registers plugins that have only
// the v1 registerWith(Registrar) (the Flutter engine is a host that cannot be had here).
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * The key is ignored: each call gives a new registrar, even for a key already in use, where
     * Flutter's ShimPluginRegistry throws IllegalStateException.
     */
    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return engine.getActivity();
            }

            @Override
            public Context context() {
                return engine.getContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return engine.getDartExecutor();
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return engine.getPlatformViewRegistry();
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                engine.addActivityResultListener(listener);
                return this;
            }
        };
    }
}
