// The console: the stand-in host for what cannot be had here, the Flutter engine's Dart side and
// the phone. It runs the app under Robolectric (MainActivity with its registered plugins) and reads
// commands from standard input: Dart's part (call, listen, cancel, channels) and the phone's part
// (activities and services the app starts, results, permissions, screen, tap, type, swipe, back,
// shot, wait). Device stand-ins add their own commands through register().
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valderex.selrelia.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    /** A command a device stand-in adds: the words after its name. */
    public interface Command {
        void run(String args) throws Exception;
    }

    private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    private static final List<Runnable> STARTS = new ArrayList<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String EOF = "\u0000eof";

    public static PrintStream out = System.out;

    static {
        // device stand-ins add their commands here, one line each
        register("startservice", name -> RuntimeEnvironment.getApplication().startService(new Intent().setClassName(RuntimeEnvironment.getApplication(), name)));
        register("dingtalk", DingTalkApp::answer);
        register("notifications", StatusBar::print);
        VendorPush.register();
        onStart(() -> register("printer", host.printer.PrintServer.console()));
        LfBleDevices.register();
        PayStandIns.commands();
        register("probe", probe.UltrasoundProbe::command);
        ScaleDevice.install();
        CameraFeed.register();
        Gallery.register();
        PlatformViews.register();
        Caller.register();
        register("picture", Pictures::add);
        register("smart", SmartHost::call);
    }

    public static void register(String name, Command command) {
        COMMANDS.put(name, command);
    }

    /** What a stand-in does when a console session starts (not when a test merely loads this class). */
    public static void onStart(Runnable start) {
        STARTS.add(start);
    }

    /** An activity on the console's back stack, with who started it and how. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        Object lastPermissionRequest;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private FlutterEngine engine;
    private long lastPump;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Console.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        for (Runnable start : STARTS) {
            start.run();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(new Entry(main, null, -1));
        engine = main.get().getFlutterEngine();
        engine.getDartExecutor().setDartReceiver((channel, message, reply) -> {
            if (message instanceof MethodCall) {
                MethodCall call = (MethodCall) message;
                out.println("-> " + channel + " " + call.method + " " + json(call.arguments));
                if (reply != null) {
                    reply.reply(null);
                }
            } else if (message == null) {
                out.println("<- endOfStream " + channel);
            } else {
                Object[] envelope = (Object[]) message;
                out.println("success".equals(envelope[0])
                        ? "<- event " + channel + " " + json(envelope[1])
                        : "<- event-error " + channel + " " + json(envelope[1]) + " " + json(envelope[2]));
            }
        });
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // standard input closed
            }
            lines.add(EOF);
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();
        lastPump = System.nanoTime();
        pump();
        out.println("ready: " + main.get().getClass().getName() + " (type 'help')");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            pump();
            if (line == null) {
                continue;
            }
            if (EOF.equals(line) || line.trim().equals("quit") || line.trim().equals("exit")) {
                break;
            }
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                execute(line.trim());
            } catch (Throwable e) {
                out.println("!! " + e);
            }
            pump();
        }
    }

    private void execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "help":
                out.println("call <channel> <method> [json] | listen <channel> [json] | cancel <channel> | channels"
                        + " | screen | tap <id>[#n] | type <id> <text> | swipe <id> left|right|up|down | back"
                        + " | shot <file.png> | wait <ms> | quit" + (COMMANDS.isEmpty() ? "" : " | " + COMMANDS.keySet()));
                break;
            case "call": {
                String[] p = rest.split("\\s+", 3);
                callDart(p[0], p[1], p.length > 2 ? parse(p[2]) : null);
                break;
            }
            case "listen":
            case "cancel": {
                String[] p = rest.split("\\s+", 2);
                callDart(p[0], words[0], p.length > 1 ? parse(p[1]) : null);
                break;
            }
            case "channels":
                for (String channel : engine.getDartExecutor().channels()) {
                    out.println("channel " + channel);
                }
                for (String view : engine.getPlatformViewFactories().keySet()) {
                    out.println("view " + view);
                }
                break;
            case "screen":
                screen();
                break;
            case "tap":
                tap(find(rest));
                break;
            case "type": {
                String[] p = rest.split("\\s+", 2);
                ((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "swipe": {
                String[] p = rest.split("\\s+");
                swipe(find(p[0]), p[1]);
                break;
            }
            case "back":
                back();
                break;
            case "shot":
                shot(rest);
                break;
            case "wait":
                long until = System.nanoTime() + Long.parseLong(rest) * 1_000_000L;
                while (System.nanoTime() < until) {
                    Thread.sleep(10);
                    pump();
                }
                break;
            default:
                Command command = COMMANDS.get(words[0]);
                if (command == null) {
                    out.println("!! unknown command: " + words[0] + " (type 'help')");
                } else {
                    command.run(rest);
                }
        }
    }

    // ---- Dart's part

    private void callDart(String channel, String method, Object arguments) {
        engine.getDartExecutor().dispatch(channel, new MethodCall(method, arguments), reply -> {
            if (reply == null) {
                out.println("<- notImplemented");
                return;
            }
            Object[] envelope = (Object[]) reply;
            if ("success".equals(envelope[0])) {
                out.println("<- success " + json(envelope[1]));
            } else {
                out.println("<- error " + json(envelope[1]) + " " + json(envelope[2]) + " " + json(envelope[3]));
            }
        });
    }

    /** JSON text to the values Dart's standard codec gives Java: Map, List, String, Integer/Long, Double, Boolean. */
    static Object parse(String text) {
        return value(JsonParser.parseString(text));
    }

    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        } else if (e.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), value(entry.getValue()));
            }
            return map;
        } else if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(value(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isString()) {
            return p.getAsString();
        }
        String number = p.getAsString();
        if (number.contains(".") || number.contains("e") || number.contains("E")) {
            return p.getAsDouble();
        }
        long l = p.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    static String json(Object o) {
        return GSON.toJson(tree(o));
    }

    private static JsonElement tree(Object o) {
        if (o == null) {
            return JsonNull.INSTANCE;
        } else if (o instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                object.add(String.valueOf(entry.getKey()), tree(entry.getValue()));
            }
            return object;
        } else if (o instanceof byte[]) {
            return new JsonPrimitive("byte[" + ((byte[]) o).length + "]");
        } else if (o instanceof Iterable || o instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : o instanceof Iterable ? (Iterable<?>) o : java.util.Arrays.asList((Object[]) o)) {
                array.add(tree(item));
            }
            return array;
        } else if (o instanceof Number) {
            return new JsonPrimitive((Number) o);
        } else if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        }
        return new JsonPrimitive(String.valueOf(o));
    }

    // ---- the phone's part

    private int toasts = 0;

    /** Lets time pass on the main looper as it passes here, then does what Android would do next. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastPump)));
            lastPump = now;
            if (!phoneStep()) {
                return;
            }
        }
    }

    private boolean phoneStep() {
        boolean acted = false;
        Application app = RuntimeEnvironment.getApplication();
        // every start goes to the one instrumentation; MainActivity's shadow reads it
        ShadowActivity instrumentation = shadowOf(stack.get(0).controller.get());
        ShadowActivity.IntentForResult started;
        while ((started = instrumentation.getNextStartedActivityForResult()) != null) {
            instrumentation.getNextStartedActivity();
            launch(started.intent, started.requestCode);
            acted = true;
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            acted = true;
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(className(service));
            if (controller != null) {
                controller.destroy();
                out.println("<> service stopped " + className(service));
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                out.println("<> service stopped itself " + name);
            }
        }
        for (Entry entry : new ArrayList<>(stack)) {
            Activity activity = entry.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != entry.lastPermissionRequest) {
                entry.lastPermissionRequest = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                out.println("<> permissions granted " + String.join(",", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                acted = true;
            }
        }
        // the phone shows each toast the app makes
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("<> toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        // the phone turns the screen to the orientation the activity in front asks for
        Activity front = top();
        int asked = front == null ? -1 : front.getRequestedOrientation();
        int turned = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : -1;
        if (turned != -1 && turned != front.getResources().getConfiguration().orientation) {
            RuntimeEnvironment.setQualifiers(turned == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
            stack.get(stack.size() - 1).controller.configurationChange(
                    new Configuration(app.getResources().getConfiguration())).visible();
            out.println("<> screen turned " + (turned == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
            acted = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                finish(entry);
                acted = true;
            }
        }
        return acted;
    }

    private static String className(Intent intent) {
        ComponentName component = intent.getComponent();
        return component == null ? null : component.getClassName();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permissions step answers it
        }
        Activity caller = top();
        String name = className(intent);
        if (name != null && !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            name = null; // another app's activity
        }
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info == null || info.activityInfo == null
                    || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())
                    ? null : info.activityInfo.name;
        }
        if (name == null) {
            out.println("<> started outside the app: " + intent);
            if (requestCode >= 0 && caller != null) {
                shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            for (Entry entry : stack) {
                boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || launchMode(entry.controller.get()) != ActivityInfo.LAUNCH_MULTIPLE;
                if (entry.controller.get().getClass() == type
                        && (singleTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                    out.println("<> new intent to " + name);
                    entry.controller.newIntent(intent);
                    return;
                }
            }
            if (caller != null) {
                stack.get(stack.size() - 1).controller.pause();
            }
            out.println("<> activity " + name + (requestCode >= 0 ? " for result " + requestCode : ""));
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
        } catch (Throwable e) {
            out.println("!! starting " + name + ": " + e);
            e.printStackTrace(out);
        }
    }

    private static int launchMode(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
        } catch (Exception e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private void finish(Entry entry) {
        Activity activity = entry.controller.get();
        int index = stack.indexOf(entry);
        boolean wasTop = index == stack.size() - 1;
        stack.remove(entry);
        out.println("<> finished " + activity.getClass().getName());
        entry.controller.pause().stop().destroy();
        if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isDestroyed()) {
            shadowOf(entry.caller).internalCallDispatchActivityResult(null, entry.requestCode,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = className(intent);
        if (name == null) {
            out.println("<> service outside the app: " + intent);
            return;
        }
        try {
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
                out.println("<> service " + name);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (Throwable e) {
            out.println("!! starting service " + name + ": " + e);
        }
    }

    // ---- the screen

    /** The root view of the window in front: an activity's, a dialog's or a popup's. */
    private static View window() {
        ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isShown()) {
                return views.get(i);
            }
        }
        throw new IllegalStateException("no window is shown");
    }

    private void screen() {
        View root = window();
        Activity activity = top();
        String kind = activity != null && root == activity.getWindow().getDecorView()
                ? "activity " + activity.getClass().getName() : "window " + root.getClass().getSimpleName();
        out.println("== " + kind + " " + root.getWidth() + "x" + root.getHeight());
        print(root, 0);
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
            line.append(" [checked]");
        }
        if (view instanceof ProgressBar) {
            line.append(" [").append(((ProgressBar) view).getProgress()).append('/')
                    .append(((ProgressBar) view).getMax()).append(']');
        }
        if (!view.isEnabled()) {
            line.append(" [disabled]");
        }
        if (view.isSelected()) {
            line.append(" [selected]");
        }
        if (id != null || line.length() > 0) {
            out.println("  ".repeat(depth) + (id == null ? "-" : id) + " " + view.getClass().getSimpleName() + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), id != null || line.length() > 0 ? depth + 1 : depth);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "#" + view.getId();
        }
    }

    /** The n-th shown view (id#n, from 1) with that id name in the window in front. */
    private static View find(String spec) {
        String[] p = spec.split("#");
        int wanted = p.length > 1 ? Integer.parseInt(p[1]) : 1;
        List<View> found = new ArrayList<>();
        collect(window(), p[0], found);
        if (found.size() < wanted) {
            throw new IllegalArgumentException("no shown view " + spec);
        }
        return found.get(wanted - 1);
    }

    private static void collect(View view, String id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (id.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private void tap(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.performClick();
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(view, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void swipe(View view, String direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = view.getWidth();
        float h = view.getHeight();
        float cx = at[0] + w / 2f;
        float cy = at[1] + h / 2f;
        float dx = direction.equals("left") ? -0.4f * w : direction.equals("right") ? 0.4f * w : 0;
        float dy = direction.equals("up") ? -0.4f * h : direction.equals("down") ? 0.4f * h : 0;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - dx, cy - dy, 0));
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.obtain(down, down + 10L * i, MotionEvent.ACTION_MOVE,
                    cx - dx + 2 * dx * i / 10, cy - dy + 2 * dy * i / 10, 0));
        }
        touch(view, MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, cx + dx, cy + dy, 0));
    }

    private void touch(View view, MotionEvent event) {
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        pump();
    }

    private void back() {
        View root = window();
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private void shot(String file) throws Exception {
        View root = window();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("<> saved " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
