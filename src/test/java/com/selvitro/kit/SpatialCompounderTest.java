package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Spatial compounding of a frame with its two steered neighbours. */
public class SpatialCompounderTest {
    private static final int LINES = 64;
    private static final int SAMPLES = 100;

    /** K7: inside the steered footprint the frames are averaged, the neighbours fading at the edges; outside it the centre frame stays. */
    @Test
    public void compoundsThreeFrames() {
        SpatialCompounder converter = new SpatialCompounder(LINES, SAMPLES, 1.0f, 0.3f, 0.3f);
        byte[] blended = converter.blendFrames(fill(100), fill(50), fill(200));
        assertEquals((50 + 100 + 200) / 3, blended[30 * SAMPLES + 10] & 0xff);
        assertEquals(50, blended[30 * SAMPLES + SAMPLES - 1] & 0xff);
        int nearEdge = blended[2 * SAMPLES + 10] & 0xff;
        assertTrue(nearEdge > 50 && nearEdge < (50 + 100 + 200) / 3);
    }

    /** K7: a mask line left of the frame on the early rows ramps into the frame without writing past a row's start. */
    @Test
    public void masksALineThatStartsLeftOfTheFrame() {
        SpatialCompounder converter = new SpatialCompounder(LINES, SAMPLES, 1.0f, 0.3f, 0.3f);
        converter.buildMask(0f, -60);
        // The line's column moves by tan 30° / 0.3 per row, from about -61 on row 0 to about -22 on row 20.
        assertEquals(16, converter.maskBuffer[0]);
        assertEquals(0, converter.maskBuffer[SAMPLES - 1]);
        assertEquals(16, converter.maskBuffer[20 * SAMPLES + 2]);
        assertEquals(13, converter.maskBuffer[20 * SAMPLES + 5]);
        assertEquals(0, converter.maskBuffer[20 * SAMPLES + 20]);
    }

    private static byte[] fill(int value) {
        byte[] frame = new byte[LINES * SAMPLES];
        Arrays.fill(frame, (byte) value);
        return frame;
    }
}
