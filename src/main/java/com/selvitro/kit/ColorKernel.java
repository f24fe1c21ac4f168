package com.selvitro.kit;

import androidx.renderscript.RenderScript;

/**
 * The scan-conversion kernel DeviceHub creates: the members its caller uses; what it computes is
 * not written yet.
 */
public class ColorKernel {

    public ColorKernel(RenderScript rs) {
    }
}
