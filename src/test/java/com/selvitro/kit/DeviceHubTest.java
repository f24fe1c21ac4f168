package com.selvitro.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import probe.UltrasoundProbe;

/** The probe link through DeviceHub and a BaseProbeListener, against the stand-in probe on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHubTest {
    private UltrasoundProbe probe;
    private DeviceHub hub;
    private final List<String> events = new ArrayList<>();
    private final List<RawImage> images = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ConnectionManager.host = "127.0.0.1";
        PreferenceStore.instance = null;
        probe = new UltrasoundProbe("EX-32 AF0001");
        probe.start();
        hub = DeviceHub.getInstance(RuntimeEnvironment.getApplication());
        hub.addHandler(new BaseProbeListener() {
            @Override
            public void onProbeChanged(ImagingSetting setting) {
                events.add(setting == null ? "lost" : "probe " + setting.rawLine);
            }

            @Override
            public void onConnectionChanged(boolean isConnected) {
                events.add(isConnected ? "connected" : "disconnected");
            }

            @Override
            public void onLiveChanged(boolean isLive) {
                events.add(isLive ? "live" : "frozen");
            }

            @Override
            public void onRawImage(RawImage image) {
                images.add(image);
            }
        });
    }

    @After
    public void tearDown() {
        hub.release();
        hub.shutdown();
        probe.stop();
    }

    /** U2: the beacon's serial names the probe; both channels connect; the probe going away disconnects. */
    @Test
    public void findsConnectsAndLosesTheProbe() {
        ScanController task = watch();
        ImagingSetting setting = hub.getCurrentResult();
        assertTrue(events.contains("probe EX-32 AF0001"));
        assertEquals(6, setting.channel);
        assertEquals("EX320001", setting.displayName);
        assertFalse(task.isNtMode());

        probe.stop();
        await(() -> events.contains("disconnected"));
        await(() -> events.contains("lost"));
        assertNull(hub.getCurrentResult());
        assertTrue(!task.isActive());
    }

    /** K3: stopping the task closes its session, which stays closed. */
    @Test
    public void stopClosesTheSession() throws Exception {
        ScanController task = watch();
        task.stop();
        await(() -> events.contains("disconnected"));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.lastIndexOf("connected") < events.indexOf("disconnected"));
    }

    /** K3: an NT probe's task stopped, then released, throws nothing and stays disconnected. */
    @Test
    public void stoppedNtTaskReleasesAndStaysDisconnected() throws Exception {
        ScanController task = watchNt();
        task.stop();
        await(() -> events.contains("disconnected"));
        task.release();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isActive());
        assertTrue(events.lastIndexOf("connected") < events.indexOf("disconnected"));
    }

    /** U3, U4: the freeze button's request starts the probe; its N x 512 frames arrive; a second request freezes it. */
    @Test
    public void goesLiveDeliversFramesAndFreezes() {
        ScanController task = watch();
        task.toggleFreeze();
        await(() -> images.size() >= 2);
        assertTrue(probe.running);
        assertTrue(events.contains("live"));
        RawImage image = images.get(1);
        assertEquals(2, image.index);
        assertEquals(80, image.gain);
        assertArrayEquals(UltrasoundProbe.frame(2, 80), image.rawData);
        assertEquals(hub.getCurrentResult(), image.imagingSetting);

        await(() -> task.delay == 0);
        task.toggleFreeze();
        await(() -> events.contains("frozen"));
        assertTrue(!probe.running);
    }

    /** U3: the probe's frames render as the sector image; the phantom's flat fascia lies level, as deep as the ruler says. */
    @Test
    public void rendersTheFramesAsTheSectorImage() {
        ScanController task = watch();
        task.toggleFreeze();
        await(() -> images.size() >= 2);
        ImageViewer viewer = ImageViewer.getInstance("U3");
        viewer.setSize(1280, 1024);
        Bitmap image = viewer.renderFrame(images.get(1));
        assertEquals(640, image.getWidth());
        assertEquals(512, image.getHeight());
        assertEquals(0, image.getPixel(0, 0));
        float zoom = viewer.getScaleFactor();
        float mmPerPixel = viewer.getMinScale() * zoom;
        PointF skin = viewer.mapPoint(new PointF(63.5f, 0));
        int fascia = Math.round(skin.y / zoom - 0.5f + 22.75f / mmPerPixel);
        for (int mm = -15; mm <= 15; mm += 15) {
            int x = Math.round(skin.x / zoom - 0.5f + mm / mmPerPixel);
            assertTrue(Color.green(image.getPixel(x, fascia)) > 150);
            assertTrue(Color.green(image.getPixel(x, fascia - Math.round(3 / mmPerPixel))) < 100);
        }
    }

    /** U10, U14: gain and zoom go to the probe in the header, the channel command once; frames follow them. */
    @Test
    public void sendsGainZoomAndChannelToTheProbe() {
        ScanController task = watch();
        task.setGain(105);
        task.setZoom(0);
        task.setChannel(11);
        task.toggleFreeze();
        await(() -> !images.isEmpty() && images.get(images.size() - 1).gain == 105);
        RawImage image = images.get(images.size() - 1);
        assertEquals(0, image.index);
        assertArrayEquals(UltrasoundProbe.frame(0, 105), image.rawData);
        assertEquals("[channel 11]", probe.commands.toString());
        assertEquals(105, PreferenceStore.getInstance(null).getInt("EX-32_GAIN", 0));
    }

    /** K8: in recording mode each frame becomes a recorded signal whose strip ends with the frame's line at depth. */
    @Test
    public void recordsTheLineAtDepth() {
        ScanController task = watch();
        task.setMode(ImageSource.STATE_ACTIVE);
        task.toggleFreeze();
        await(() -> images.size() >= 3);
        RecordedSignal signal = (RecordedSignal) images.get(2);
        assertEquals(64, signal.index);
        List<RecordedSignal.Sample> samples = signal.samples.getItems();
        byte[] line = UltrasoundProbe.line(64, 2, 80);
        assertArrayEquals(line, samples.get(samples.size() - 1).getData());
        Bitmap strip = signal.samples.toBitmap();
        assertEquals(0xFF000000 | (line[300] & 0xFF) * 0x010101, strip.getPixel(99, 300));
    }

    /** K3: a ScanSource given to the hub runs its own session against the probe. */
    @Test
    public void runsAScanSourceSession() {
        ScanSource source = new ScanSource("EX-32 AF0001");
        hub.updateResult(source);
        ImageSource session = hub.getTask();
        assertTrue(session instanceof ScanSourceImpl);
        await(() -> events.contains("connected"));
        awaitCountdown((ScanController) session);
        session.toggleFreeze();
        await(() -> images.size() >= 2);
        assertEquals(source.tables.frameSize * 512, images.get(1).rawData.length);
        assertEquals(source, images.get(1).imagingSetting);
    }

    /** K1: a probe whose beacon tells its Wi-Fi mode is run over NT: it connects, goes live and sends its 128 x 512 images. */
    @Test
    public void runsAnNtProbeOverNt() throws Exception {
        ScanController task = watchNt();
        assertTrue(task.isNtMode());
        assertEquals(1, hub.getCurrentResult().getInfo().wifiMode);

        task.setChannel(6);
        task.toggleFreeze();
        await(() -> images.size() >= 2);
        RawImage image = images.get(1);
        assertEquals(2, image.index);
        assertEquals(80, image.gain);
        assertArrayEquals(UltrasoundProbe.frame(2, 80), image.rawData);
        assertEquals("[channel 6]", probe.commands.toString());
    }

    private ScanController watch() {
        hub.setModelsAndExcludes(new String[] {"EX-32", "SS-1SA"}, new String[] {""});
        hub.setWifiWatching(true);
        await(() -> events.contains("connected"));
        ScanController task = (ScanController) hub.getTask();
        awaitCountdown(task);
        return task;
    }

    private ScanController watchNt() throws Exception {
        probe.stop();
        probe = new UltrasoundProbe("EX-32 AF0001", true);
        probe.start();
        hub.setModelsAndExcludes(new String[] {"EX-32"}, new String[] {""});
        hub.setWifiWatching(true);
        await(() -> events.contains("connected"));
        return (ScanController) hub.getTask();
    }

    /** Once connected the task asks for a freeze while it counts down 8 ticks. */
    private static void awaitCountdown(ScanController task) {
        await(() -> task.delay > 0);
        await(() -> task.delay == 0);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
