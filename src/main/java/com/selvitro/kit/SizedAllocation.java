package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * A map for ColorKernel: one record per output pixel, the fractional (line, sample) it shows, as
 * two floats.
 */
public class SizedAllocation {
    private final Allocation allocation;

    private SizedAllocation(Allocation allocation) {
        this.allocation = allocation;
    }

    public static SizedAllocation create(RenderScript rs, int count) {
        return new SizedAllocation(Allocation.createSized(rs, Element.F32_2(rs), count));
    }

    public static SizedAllocation create(RenderScript rs, int width, int height) {
        return new SizedAllocation(Allocation.createTyped(rs, Type.createXY(rs, Element.F32_2(rs), width, height)));
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
