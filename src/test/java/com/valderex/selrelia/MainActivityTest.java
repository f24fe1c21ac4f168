/*
 * Starts the real MainActivity and dispatches method calls on its Flutter engine as Dart would,
 * collecting each reply in order. Two channel names answer "haveInstallPermission" with the same
 * reply, and a channel with no handler replies null.
 */
package com.valderex.selrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** S1: the app starts, and a call from Dart reaches a registered plugin and its reply comes back. */
    @Test
    public void startsAndAnswersThroughTheRegisteredPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> replies = new ArrayList<>();

        dart.dispatch("valderex_upgrade_plugin", new MethodCall("haveInstallPermission", null), replies::add);
        dart.dispatch("com.method.flutter_yzapp_native/YZNativeFun", new MethodCall("haveInstallPermission", null),
                replies::add);
        // A channel with no registered handler still replies, but with null, giving the third
        // entry.
        dart.dispatch("no/such/channel", new MethodCall("x", null), replies::add);

        // Each reply decodes to an array with "success" first and the permission answer second.
        assertArrayEquals(new Object[]{"success", false}, (Object[]) replies.get(0));
        assertArrayEquals(new Object[]{"success", false}, (Object[]) replies.get(1));
        assertNull(replies.get(2));
    }
}
