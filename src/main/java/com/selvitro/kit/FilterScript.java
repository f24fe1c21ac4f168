package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernel of FilterScriptRunner: it reduces the frame's speckle and keeps its
 * edges, more at a higher level, in one pass more per mode. FilterScriptRunner hands it
 * ImageFilter's mode (0..2) and its level (1..4) less one.
 */
public class FilterScript {
    private int mode;
    private int level;

    public FilterScript(RenderScript rs) {
    }

    public void setMode(int value) {
        mode = value;
    }

    public void setLevelIndex(int value) {
        level = value + 1;
    }

    /** Differences up to 10 + 10 * level are smoothed, from 10 more on they are kept as edges. */
    public void apply(Allocation in, Allocation out) {
        int rowLength = in.getType().getX();
        byte[] frame = new byte[rowLength * in.getType().getY()];
        in.copyTo(frame);
        for (int pass = 0; pass <= mode; pass++) {
            frame = ImageKernel.smooth(frame, rowLength, 10 + 10 * level, 20 + 10 * level);
        }
        out.copyFrom(frame);
    }
}
