package com.selvitro.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image filters on their kernels, set up as DeviceHub.initKernels does. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
    private static final int SIZE = 64;

    /** K9: the strongest level lifts the detail the blur takes off a step edge; far from it the image stays, level 0 passes it through. */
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

        RsImageFilter.init(rs, new ImageKernel(rs));
        RsImageFilter.getInstance().setFilterMode(2);
        assertArrayEquals(step, RsImageFilter.getInstance().process(step, SIZE, SIZE));
    }
}
