package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The image filters on their kernels, set up as DeviceHub.initKernels does. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
    private static final int SIZE = 64;

    /** K9: the strongest level lifts the detail the blur takes off a step edge; far from it the image stays, level 0 passes it through (also straight through processFrame). */
    @Test
    public void filtersAStepEdge() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ImageFilter filter = ImageFilter.getInstance();
        filter.init(rs, new ScanKernel(rs));
        byte[] step = new byte[SIZE * SIZE];
        for (int i = 0; i < step.length; i++) {
            step[i] = (byte) (i % SIZE < SIZE / 2 ? 50 : 200);
        }
        filter.setLevel(4);
        byte[] out = filter.processImage(step, SIZE, SIZE);
        for (int row = 0; row < SIZE; row += 21) {
            int at = row * SIZE;
            assertEquals(50, out[at] & 0xff);
            assertEquals(200, out[at + SIZE - 1] & 0xff);
            assertTrue((out[at + SIZE / 2 - 1] & 0xff) < 50);
            assertTrue((out[at + SIZE / 2] & 0xff) > 200);
        }
        filter.setLevel(0);
        assertSame(step, filter.processImage(step, SIZE, SIZE));
        assertSame(step, filter.processFrame(step, SIZE, SIZE));
    }

    /** K9: every later frame is filtered too: speckle smoothed, the edge kept, more at a higher level and mode; also a new frame in the same array. */
    @Test
    public void filtersEveryLaterFrame() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ImageFilter filter = new ImageFilter();
        filter.init(rs, new ScanKernel(rs));
        filter.setMode(1);
        filter.setLevel(4);
        filter.processImage(speckledStep(10), SIZE, SIZE);
        byte[] frame = speckledStep(20);
        byte[] strong = filter.processImage(frame, SIZE, SIZE);
        assertTrue(roughness(strong) < roughness(frame) / 4);
        assertEquals(100, edge(strong), 3);
        filter.setLevel(1);
        byte[] weak = filter.processImage(frame, SIZE, SIZE);
        assertTrue(roughness(weak) > 2 * roughness(strong));
        filter.setMode(2);
        assertTrue(roughness(filter.processImage(frame, SIZE, SIZE)) < roughness(weak) / 2);
        Arrays.fill(frame, (byte) 77);
        byte[] flat = filter.processImage(frame, SIZE, SIZE);
        assertEquals(77, flat[0] & 0xff);
        assertEquals(77, flat[SIZE - 1] & 0xff);
    }

    /** K9: RsImageFilter's modes smooth speckle at their own thresholds and keep the edge. */
    @Test
    public void rsImageFilterModesSmoothSpeckle() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        RsImageFilter.init(rs, new ImageKernel(rs));
        RsImageFilter filter = RsImageFilter.getInstance();
        byte[] frame = speckledStep(20);
        filter.setFilterMode(1);
        byte[] low = filter.process(frame, SIZE, SIZE);
        filter.setFilterMode(4);
        byte[] high = filter.process(frame, SIZE, SIZE);
        assertTrue(roughness(low) < roughness(frame));
        assertTrue(roughness(high) < roughness(low) / 2);
        assertEquals(100, edge(high), 3);
    }

    /** Columns of 100 then 200 with a speckle of up to amplitude either way. */
    private static byte[] speckledStep(int amplitude) {
        byte[] frame = new byte[SIZE * SIZE];
        for (int i = 0; i < frame.length; i++) {
            int x = i % SIZE, y = i / SIZE;
            frame[i] = (byte) ((x < SIZE / 2 ? 100 : 200) + ((x * 7 + y * 13) % 5 - 2) * amplitude / 2);
        }
        return frame;
    }

    /** The mean difference between neighbours on either side of the edge. */
    private static double roughness(byte[] frame) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < frame.length; i++) {
            int x = i % SIZE;
            if (x + 1 < SIZE && x + 1 != SIZE / 2) {
                sum += Math.abs((frame[i] & 0xff) - (frame[i + 1] & 0xff));
                count++;
            }
        }
        return sum / count;
    }

    /** The mean rise across the edge, averaged over the two columns either side of it. */
    private static double edge(byte[] frame) {
        double sum = 0;
        for (int y = 0; y < SIZE; y++) {
            int at = y * SIZE + SIZE / 2;
            sum += (frame[at] & 0xff) + (frame[at + 1] & 0xff) - (frame[at - 1] & 0xff) - (frame[at - 2] & 0xff);
        }
        return sum / SIZE / 2;
    }
}
