// A Java caller in the app, for activities that only native code starts: `start <activity class>`
// starts it for a result from the Flutter activity; the result prints as `<> result <code> <extras>`.
package host;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import io.flutter.embedding.android.FlutterActivity;

public class Caller {
    private static final int REQUEST_CODE = 0xCA11;
    private static boolean listening;

    public static void register() {
        Console.register("start", Caller::start);
    }

    private static void start(String className) throws ClassNotFoundException {
        FlutterActivity activity = PlatformViews.flutterActivity();
        if (!listening) {
            listening = true;
            activity.getFlutterEngine().addActivityResultListener((requestCode, resultCode, data) -> {
                if (requestCode != REQUEST_CODE) {
                    return false;
                }
                Map<String, Object> extras = new TreeMap<>();
                if (data != null && data.getExtras() != null) {
                    for (String key : data.getExtras().keySet()) {
                        extras.put(key, data.getExtras().get(key));
                    }
                }
                Console.out.println("<> result " + (resultCode == Activity.RESULT_OK ? "OK" : resultCode)
                        + " " + new Gson().toJson(extras));
                return true;
            });
        }
        activity.startActivityForResult(new Intent(activity, Class.forName(className)), REQUEST_CODE);
    }
}
