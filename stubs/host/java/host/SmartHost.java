// The embedding app's Java side for the console: "smart <method> [arg]" calls SmartSetting's static
// host API (setGain 90, setDepthIndex 2, setBias 1.5, setOrientation 10002, getInformation,
// clearData, showUSInformation false, saveVideo, …) and prints what it returns.
package host;

import com.mimero.smartkit.open.SmartSetting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SmartHost {

    static void call(String args) throws Exception {
        String[] words = args.trim().split("\\s+", 2);
        for (Method method : SmartSetting.class.getMethods()) {
            if (!method.getName().equals(words[0]) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != words.length - 1) {
                continue;
            }
            Object result = words.length == 1 ? method.invoke(null) : method.invoke(null, value(method.getParameterTypes()[0], words[1]));
            Console.out.println("<> smart " + words[0] + (method.getReturnType() == void.class ? "" : " " + result));
            return;
        }
        Console.out.println("!! no SmartSetting." + words[0] + " with " + (words.length - 1) + " argument(s)");
    }

    private static Object value(Class<?> type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        return text;
    }
}
