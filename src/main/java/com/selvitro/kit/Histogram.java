package com.selvitro.kit;

import androidx.renderscript.RenderScript;

/**
 * The lookup table RsImageFilter hands to ImageKernel.
 */
public class Histogram {

    public static Histogram create(RenderScript rs, int count) {
        return new Histogram();
    }
}
