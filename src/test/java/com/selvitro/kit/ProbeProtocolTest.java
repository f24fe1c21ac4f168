/*
 * Feeds hand-built byte arrays to the probe-link classes and asserts the state or packets they
 * produce. DeviceHub receives beacons and SSIDs and posts its events to a main-looper handler that
 * setUp records as "what arg1 obj" strings. Those strings appear only after the test idles the
 * main looper. Sockets, threads and timeouts are exercised for real on localhost, and await polls
 * for up to 10 s. The tests that start threads stop them or join them with a limit.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The rules the probe link rests on: beacon, SSID line, status and command bytes, register replies. */
@RunWith(RobolectricTestRunner.class)
public class ProbeProtocolTest {
    /**
     * A new hub is made for each test; the ScanController from task() and the ProbeDataParser post
     * to it.
     */
    private DeviceHub hub;
    /**
     * Filled on the main looper by the handler added in setUp, so each test idles the looper
     * before reading it.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() {
        // The shared store is reset before the hub is made, so gain or zoom values stored by
        // another test do not reach parseSsid.
        PreferenceStore.instance = null;
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        hub = new DeviceHub(RuntimeEnvironment.getApplication());
        hub.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + " " + msg.arg1 + " " + msg.obj);
            }
        });
    }

    /**
     * A 96-byte beacon carries the model at 16, the left byte at 8, the wifi mode at 11 and the
     * serial at 64. A 56-byte packet flagged 0x80 at byte 7 carries only a serial, at 32. A
     * 95-byte packet and a packet without the 55 AA FF start must both be ignored.
     */
    @Test
    public void beaconNamesTheProbe() {
        byte[] beacon = header(96);
        beacon[8] = 7;
        beacon[11] = 2;
        put(beacon, 16, "EX-32");
        put(beacon, 48, "EX\0-32");
        put(beacon, 64, "EX-32 AF0001");
        // feedPacket is static and takes the hub, so a packet can be fed without a socket.
        DeviceHub.feedPacket(hub, beacon);
        assertEquals("EX-32 AF0001", hub.getSerialNumber());
        assertEquals("EX-32", hub.currentHeader.model);
        assertEquals(7, hub.currentHeader.left);
        assertEquals(2, hub.currentHeader.wifiMode);

        byte[] named = header(56);
        named[7] = (byte) 0x80;
        put(named, 32, "EX-32 AK0002");
        DeviceHub.feedPacket(hub, named);
        assertEquals("EX-32 AK0002", hub.getSerialNumber());

        // One byte short of the full beacon, so its serial must not replace the one set before.
        byte[] tooShort = header(95);
        put(tooShort, 64, "EX-32 AB0003");
        DeviceHub.feedPacket(hub, tooShort);
        assertEquals("EX-32 AK0002", hub.getSerialNumber());

        // only the header's last byte matches
        byte[] stranger = new byte[56];
        stranger[7] = (byte) 0x80;
        put(stranger, 32, "EX-32 AC0004");
        DeviceHub.feedPacket(hub, stranger);
        assertEquals("EX-32 AK0002", hub.getSerialNumber());
    }

    /** U2: with the beacon port taken, the listener waits between its tries rather than spinning. */
    @Test
    public void beaconListenerWaitsWithoutItsPort() throws Exception {
        // Binding the port here stops the listener from binding it. The try-with-resources frees
        // the port, and finally stops the hub's watching even if an assertion fails.
        try (DatagramSocket taken = new DatagramSocket(52012)) {
            hub.setWifiWatching(true);
            await(() -> listener() != null);
            Thread listener = listener();
            // After a settling pause, the thread is sampled five times 30 ms apart. Each sample
            // must find it TIMED_WAITING; a busy retry loop would show RUNNABLE.
            Thread.sleep(200);
            for (int i = 0; i < 5; i++) {
                assertEquals(Thread.State.TIMED_WAITING, listener.getState());
                Thread.sleep(30);
            }
        } finally {
            hub.setWifiWatching(false);
        }
    }

    /**
     * Only EX-32 and AS200 are accepted models, with "B" as the exclude list. The model name
     * becomes the probe id, the channel comes from the serial part, and gain, zoom and gain table
     * come from the model's defaults.
     */
    @Test
    public void ssidLineGivesTheSetting() {
        hub.setModelsAndExcludes(new String[] {"EX-32", "AS200"}, new String[] {"B"});
        ImagingSetting ex32 = hub.parseSsid("EX-32 AF0001");
        assertTrue(ex32 instanceof Ex32Setting);
        assertEquals("EX-32", ex32.getProbeId());
        assertEquals(6, ex32.channel);
        assertEquals(80, ex32.getGain());
        assertEquals(2, ex32.getZoom());
        assertEquals(128, ex32.gainTable.count);
        assertEquals(36, hub.parseSsid("AS200 AN0002").channel);
        assertEquals("AS2000002", hub.parseSsid("AS200 AN0002").displayName);
        // Each of these is expected to give null: a serial starting with B, a model not in the
        // list, and an SSID with no serial part.
        assertNull(hub.parseSsid("EX-32 BF0001"));
        assertNull(hub.parseSsid("SS-1SA AF0001"));
        assertNull(hub.parseSsid("EX-32"));

        // setUp has already made the shared store, so getInstance can be called with null here.
        // The values are stored under the model's key names.
        PreferenceStore.getInstance(null).putInt("EX-32_GAIN", 200);
        PreferenceStore.getInstance(null).putInt("EX-32_ZOOM", -1);
        ImagingSetting stored = hub.parseSsid("EX-32 AV0001");
        // The stored gain 200 and zoom -1 come back as 105 and 0, so stored values are bounded
        // rather than used as is.
        assertEquals(105, stored.getGain());
        assertEquals(0, stored.getZoom());
        assertEquals(165, stored.channel);
    }

    /**
     * Four feeds: a status record, a status record with two extra bytes, a record whose first byte
     * is 5B, and a bare 5A A5 header. The asserts give the live, zoom and gain state the
     * controller must hold after all of them.
     */
    @Test
    public void statusBytesDriveLiveZoomAndGain() {
        ScanController task = task();
        task.feedData(new byte[] {0x5A, (byte) 0xA5, (byte) 0x83, 0x55});
        task.feedData(new byte[] {0x5A, (byte) 0xA5, (byte) 0x81, 0x7F, 1, 2});
        task.feedData(new byte[] {0x5B, (byte) 0xA5, 0, 0});
        task.feedData(new byte[] {0x5A, (byte) 0xA5});
        assertTrue(task.isLive());
        assertEquals(1, task.getZoom());
        assertEquals(105, task.getGain());
        // A zero status pair must give gain 30. Of all these feeds, only two posts are expected,
        // both what 8003, with arg1 1 and then 0.
        task.feedData(new byte[] {0x5A, (byte) 0xA5, 0, 0});
        assertEquals(30, task.getGain());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[8003 1 null, 8003 0 null]", messages.toString());
    }

    /**
     * Gain, zoom, live and channel 6 are set before the first getData. Tick 1 must send the
     * channel prefix 5C C5 6 6 ahead of the 5A A5 header, and later ticks must send only the
     * header.
     */
    @Test
    public void headerAsksTheProbeAndChannelGoesOnce() {
        ScanController task = task();
        task.setGain(80);
        task.setZoom(7);
        task.requestLive(true);
        task.setChannel(6);
        assertArrayEquals(new byte[] {0x5C, (byte) 0xC5, 6, 6, 0x5A, (byte) 0xA5, (byte) 0x83, 0x55}, task.getData(1));
        for (int tick = 2; tick <= 8; tick++) {
            assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, (byte) 0x83, 0x55}, task.getData(tick));
        }
        // the countdown is over: the run bit now echoes the probe, which is frozen
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, 0x23, 0x55}, task.getData(9));

        // With a setting that is not compound, these channel changes add no prefix at tick 10.
        task.setChannel(40);
        task.setChannel(14);
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, 0x23, 0x55}, task.getData(10));
        // An anonymous subclass makes the setting compound. The next channel change must then go
        // out, with 149 in the third byte and 0 in the fourth.
        task.setting = new Ex32Setting("EX-32 AF0001") {
            @Override
            public boolean isCompound() {
                return true;
            }
        };
        task.setChannel(149);
        assertArrayEquals(new byte[] {0x5C, (byte) 0xC5, (byte) 149, 0}, java.util.Arrays.copyOf(task.getData(11), 4));
    }

    /** K2: register replies set the parser's state and post what changed; a cut reply does not hang. */
    @Test
    public void registerRepliesAreParsed() throws InterruptedException {
        // The parser is wired straight to the hub as its callback, so its posts reach the
        // recording handler.
        ProbeDataParser parser = new ProbeDataParser();
        parser.callback = hub;
        parser.feed(new byte[] {0x5A, (byte) 0xA5, (byte) 0x2C, (byte) 0x80});
        assertEquals(7, parser.getMode());
        assertEquals(2, parser.rotation);
        assertTrue(parser.isUpsideDown());

        // A 24-byte parameter reply starting 59 95; only the bytes set here are non-zero. The
        // assertions below take the line scale, the angle and the posted flow values from it.
        byte[] params = new byte[24];
        params[0] = 0x59;
        params[1] = (byte) 0x95;
        params[5] = 1;
        params[7] = 10;
        params[16] = 1;
        params[17] = 35;
        params[18] = 2;
        params[20] = 100;
        params[22] = 1;
        params[23] = 16;
        parser.feed(params);
        assertEquals(20, parser.getLineScale());
        assertEquals(-22, parser.probeParams.getAngle());

        // a status record split across two reads
        parser.feed(new byte[] {0x5A, (byte) 0xA5, 0});
        parser.feed(new byte[] {0});
        assertEquals(0, parser.getMode());
        assertFalse(parser.isUpsideDown());

        // A 5F F5 record cut short is fed on a daemon thread with a 2 s join. A hang then fails
        // the test instead of blocking the run, and the stuck thread cannot keep the JVM alive.
        Thread cut = new Thread(() -> parser.feed(new byte[] {0x5F, (byte) 0xF5, 0, 0, 0, 0, 2}));
        cut.setDaemon(true);
        cut.start();
        cut.join(2000);
        assertFalse(cut.isAlive());
        assertEquals(0, parser.getType());
        shadowOf(Looper.getMainLooper()).idle();
        // The expected posts, in order: upside-down on, the flow values, the angle, then
        // upside-down off from the joined split record.
        assertEquals("[8008 0 {'duman_upsidedown':true}, "
                + "8008 0 {'pw_flow':{'vesssel_diameter':3.5,'volume_of_flow':10.0,'flow_speed':2}}, "
                + "8008 0 {'pw_flow_angle':{'angle':-22}}, "
                + "8008 0 {'duman_upsidedown':false}]", messages.toString());
    }

    /** K1: the framer hands on 525-byte blocks as packets, and after reset starts afresh. */
    @Test
    public void framerStartsAfreshAfterReset() {
        List<byte[]> packets = new ArrayList<>();
        PacketFramer framer = new PacketFramer();
        framer.listener = packets::add;
        // Block 1 is padded with 10 zero bytes past its 525. Reset must drop whatever that feed
        // left buffered.
        framer.feed(Arrays.copyOf(block(1), 535));
        framer.reset();
        // Blocks 2 and 3 follow each other, plus one extra byte. Only block 2 is expected to come
        // out of this feed, byte for byte.
        byte[] stream = new byte[2 * 525 + 1];
        System.arraycopy(block(2), 0, stream, 0, 525);
        System.arraycopy(block(3), 0, stream, 525, 525);
        framer.feed(stream);
        assertEquals(1, packets.size());
        assertArrayEquals(block(2), packets.get(0));
    }

    /** K1: a channel tells its listener when the peer closes and when a connect fails; connecting again keeps the new socket. */
    @Test
    public void channelReportsItsEnds() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The subclass records each open and close. On open it sets the connection's read timeout
        // to 0.
        ConnectionManager listener = new ConnectionManager(null) {
            @Override
            public void updateState(SocketConnection connection) {
                seen.add("open");
                connection.setReadTimeout(0);
            }

            @Override
            public void onChannelClosed(SocketConnection connection) {
                seen.add("closed");
            }
        };
        SocketConnection channel = new SocketConnection(listener);
        int port;
        // The server binds port 0, so the system picks a free port, on loopback with a backlog of
        // 5.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            channel.connect("127.0.0.1", port, 990);
            Socket first = server.accept();
            await(() -> seen.size() == 1);
            Thread firstThread = channel.readerThread;
            // Connecting again while open must end the first reader thread within 2 s.
            channel.connect("127.0.0.1", port, 990);
            Socket second = server.accept();
            firstThread.join(2000);
            assertFalse(firstThread.isAlive());
            await(() -> seen.size() == 2);
            // The pause gives a late close report time to appear. The list must still be exactly
            // two opens, so replacing a connection reports no close.
            Thread.sleep(300);
            assertEquals("[open, open]", seen.toString());
            assertTrue(channel.isConnected());

            second.close();
            await(() -> seen.size() == 3);
            assertEquals("closed", seen.get(2));
            assertFalse(channel.isConnected());
            first.close();
        }
        // The server is closed by now, so this connect fails and must be reported as a close.
        channel.connect("127.0.0.1", port, 990);
        await(() -> seen.size() == 4);
        assertEquals("closed", seen.get(3));
    }

    /** K2: command packets sum to zero and go out once per change. */
    @Test
    public void commandPacketsCarryTheirChecksum() {
        CommandPacket command = new CommandPacket();
        // Address 0x1A3 is expected back as its low byte 0xA3 at index 6 of the short packet.
        command.setAddress(0x1A3);
        command.setParam5((byte) 9);
        byte[] shortPacket = command.buildShortPacket();
        // A second short build with nothing changed gives null, so a packet goes out once per
        // change.
        assertNull(command.buildShortPacket());
        command.setParam7((byte) -3);
        byte[] longPacket = command.buildLongPacket();
        assertEquals(16, shortPacket.length);
        assertEquals((byte) 0xA3, shortPacket[6]);
        assertEquals(24, longPacket.length);
        assertEquals(-3, longPacket[11]);
        // Each packet's unsigned byte sum must be 0 modulo 256.
        assertEquals(0, sum(shortPacket) & 0xFF);
        assertEquals(0, sum(longPacket) & 0xFF);
    }

    /** K8: the pool keeps blocks that are not mostly FF, the first of each call five times. */
    @Test
    public void samplePoolKeepsUsableBlocks() {
        SampleBufferPool pool = SampleBufferPool.getInstance();
        // Refilling first starts the pool from its refilled state, whatever earlier tests added.
        pool.refillPool();
        byte[] samples = new byte[512];
        // Four 128-byte blocks: the first all 0xFF, then blocks filled with 1, 2 and 3.
        java.util.Arrays.fill(samples, 0, 128, (byte) 0xFF);
        for (int i = 128; i < 512; i++) {
            samples[i] = (byte) (i / 128);
        }
        byte[] pool512 = pool.selectBlocks512(samples);
        int end = pool512.length;
        // Counting back from the end, the pool must end with the 3 block, then the 2 block, then
        // five copies of the 1 block, with 0 before them; the 0xFF block is left out.
        assertEquals(3, pool512[end - 1]);
        assertEquals(2, pool512[end - 129]);
        for (int copy = 3; copy <= 7; copy++) {
            assertEquals(1, pool512[end - copy * 128]);
        }
        assertEquals(0, pool512[end - 8 * 128]);
    }

    /**
     * Builds a controller with an Ex32 setting, wired to this test's hub so its posts are
     * recorded.
     */
    private ScanController task() {
        ScanController task = new ScanController();
        task.setting = new Ex32Setting("EX-32 AF0001");
        task.hub = hub;
        return task;
    }

    /** A beacon of that size with its header 55 AA FF 00. */
    private static byte[] header(int size) {
        byte[] packet = new byte[size];
        packet[0] = 0x55;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) 0xFF;
        return packet;
    }

    /** A 525-byte NT block: sync marker, packet start flag, then n. */
    private static byte[] block(int n) {
        // Offsets 0 and 4 each hold 5A A5 FF, byte 8 is FF, and bytes 12 to 524 all hold n; the
        // bytes in between stay zero.
        byte[] block = new byte[525];
        for (int i = 0; i < 8; i += 4) {
            block[i] = 0x5A;
            block[i + 1] = (byte) 0xA5;
            block[i + 2] = (byte) 0xFF;
        }
        block[8] = (byte) 0xFF;
        Arrays.fill(block, 12, 525, (byte) n);
        return block;
    }

    /**
     * Scans every live thread for the hub's UDP listener that has not been stopped, and returns
     * null if none is found yet.
     */
    private static Thread listener() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DeviceHub.UdpListener && !((DeviceHub.UdpListener) thread).stopped) {
                return thread;
            }
        }
        return null;
    }

    /** Waits until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms. The deadline is checked with an assert, so a wait that never ends
        // fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static void put(byte[] packet, int offset, String text) {
        // The text's ASCII bytes are copied with no terminator, so a field ends at the next byte
        // that is still zero.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, packet, offset, bytes.length);
    }

    private static int sum(byte[] packet) {
        int sum = 0;
        for (byte b : packet) {
            // Bytes are summed unsigned, so the checksum test can compare the sum's low 8 bits
            // with 0.
            sum += b & 0xFF;
        }
        return sum;
    }
}
