// The Flutter engine's part for platform views (a host that cannot be had here): `view <type> [json]`
// creates a view of a registered type with those creation params, as Dart's AndroidView does, and
// shows it over the Flutter activity's content, where the phone gives its SurfaceViews their
// surfaces; `view dispose` disposes of it when Dart's widget goes.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class PlatformViews {
    private static PlatformView shown;
    private static int nextId;

    public static void register() {
        Console.register("view", PlatformViews::view);
    }

    private static void view(String args) {
        String[] p = args.split("\\s+", 2);
        if (p[0].equals("dispose")) {
            shown.dispose();
            ((ViewGroup) shown.getView().getParent()).removeView(shown.getView());
            shown = null;
            Console.out.println("<> view disposed");
            return;
        }
        // frames come as time passes: an endless animation would otherwise spin the clock
        ShadowChoreographer.setPaused(true);
        FlutterActivity activity = flutterActivity();
        PlatformViewFactory factory = activity.getFlutterEngine().getPlatformViewFactories().get(p[0]);
        if (factory == null) {
            throw new IllegalArgumentException("no platform view type " + p[0]);
        }
        shown = factory.create(activity, nextId++, p.length > 1 ? Console.parse(p[1]) : null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(shown.getView());
        createSurfaces(shown.getView());
        Console.out.println("<> view " + p[0] + " shown");
    }

    static FlutterActivity flutterActivity() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context context = root.findViewById(android.R.id.content).getContext();
            while (context instanceof ContextWrapper && !(context instanceof FlutterActivity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof FlutterActivity) {
                return (FlutterActivity) context;
            }
        }
        throw new IllegalStateException("no Flutter activity is shown");
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
