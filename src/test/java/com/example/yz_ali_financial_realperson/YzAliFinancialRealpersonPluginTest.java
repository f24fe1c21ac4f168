/*
 * Robolectric tests that drive a plugin through the Flutter engine's DartExecutor as if Dart were
 * calling it, collecting each reply and each event the plugin pushes back. setUp builds the
 * activity, captures outgoing event messages with its own Dart receiver, and sends "listen" on the
 * event channel. Each test then fires calls with call and reads answers in order with awaitReply,
 * which also runs the main looper so queued replies get delivered. The upload test starts a local
 * OssServer, which tearDown stops.
 */
package com.example.yz_ali_financial_realperson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valderex.selrelia.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import ossserver.OssServer;

@RunWith(RobolectricTestRunner.class)
public class YzAliFinancialRealpersonPluginTest {
    /**
     * Method calls go to the plugin on METHOD; its pushed events come back on EVENT.
     */
    private static final String METHOD = "com.valderex.method/yz_ali_financial_realperson";
    private static final String EVENT = "com.valderex.event/yz_ali_financial_realperson";

    private DartExecutor dart;
    /**
     * Concurrent lists, because replies may be added off the test thread while awaitReply polls
     * their size.
     */
    private final List<Object> replies = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /** For each reply: whether it came on the platform (main) thread, as Flutter requires. */
    private final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
    private OssServer server;

    @Before
    public void setUp() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Every message sent toward Dart is taken as an array whose second element is the payload,
        // and that payload is recorded as an event.
        dart.setDartReceiver((channel, message, reply) -> events.add(((Object[]) message)[1]));
        // Subscribes to the event stream, so the plugin has a listener to send events to.
        dart.dispatch(EVENT, new MethodCall("listen", null), reply -> { });
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private void call(String method, Map<String, Object> args) {
        // The thread flag is added before the reply, so once replies holds n entries, onMainThread
        // already holds their n flags.
        dart.dispatch(METHOD, new MethodCall(method, args), reply -> {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            replies.add(reply);
        });
    }

    /**
     * count is 1-based. The loop waits up to 1000 rounds of a 10 ms sleep plus 10 ms of looper
     * time. If the reply never comes, replies.get throws.
     */
    private Object awaitReply(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && replies.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final idle drains tasks queued with the last reply, such as progress events.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Object[]) replies.get(count - 1))[1];
    }

    /** A1: install, an empty id refused, a verification's response sent as an event; none sent once Dart cancels. */
    @Test
    public void verifiesThroughTheFaceSdk() throws Exception {
        Map<String, Object> args = new HashMap<>();
        call("install", null);
        args.put("certifyId", "");
        call("verify", args);
        args.put("certifyId", "c-1");
        call("verify", args);
        dart.dispatch(EVENT, new MethodCall("cancel", null), reply -> { });
        call("verify", args);

        // Replies arrive in call order. The empty id gives false, and the other calls give true.
        assertEquals(true, awaitReply(1));
        assertEquals(false, awaitReply(2));
        assertEquals(true, awaitReply(3));
        assertEquals(true, awaitReply(4));
        // Only the "c-1" verify before the cancel produces an event. The verify after the cancel
        // still answers true but sends nothing.
        assertEquals(1, events.size());
        Map<?, ?> response = (Map<?, ?>) events.get(0);
        assertTrue(response.keySet().containsAll(java.util.Arrays.asList("code", "reason", "msg", "deviceToken",
                "videoFilePath")));
    }

    /**
     * A2: a resumable upload to the OSS server sends progress and answers the key; a second one is refused.
     * Both answers come on the platform thread.
     */
    @Test
    public void uploadsResumablyAndRefusesOverwrite() throws Exception {
        File root = Files.createTempDirectory("oss").toFile();
        // Port 0 lets the server pick a free port, which the endpoint reads back through getPort.
        server = new OssServer(0, root);
        server.start();
        File file = File.createTempFile("video", ".mp4");
        // 700,000 bytes seeded with 7, so the content is the same on every run and can be compared
        // byte for byte.
        byte[] data = new byte[700_000];
        new Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        Map<String, Object> init = new HashMap<>();
        init.put("accessKeyId", "ak");
        init.put("secretKeyId", "sk");
        init.put("securityToken", "token");
        init.put("endpoint", "http://127.0.0.1:" + server.getPort());
        init.put("bucket", "selrelia");
        Map<String, Object> upload = new HashMap<>();
        upload.put("fileName", "a.mp4");
        upload.put("path", file.getPath());

        call("init", init);
        // init answers the string "true", not a boolean.
        assertEquals("true", awaitReply(1));
        call("asyncResumableUpload", upload);
        assertEquals("a.mp4", awaitReply(2));
        call("asyncResumableUpload", upload);
        // A second upload under the same fileName is refused with the string "fail" rather than
        // overwriting.
        assertEquals("fail", awaitReply(3));

        assertArrayEquals(data, Files.readAllBytes(server.objectFile("selrelia", "a.mp4").toPath()));
        assertTrue(events.contains("progress:a.mp4/100"));
        // One flag per reply: init and both uploads.
        assertEquals(List.of(true, true, true), onMainThread);
    }
}
