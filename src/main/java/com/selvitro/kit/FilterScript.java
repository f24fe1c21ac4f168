package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernel of RsImageFilter2. Its calls show no more than an input and an output
 * image: the image passes through.
 */
public class FilterScript {

    public FilterScript(RenderScript rs) {
    }

    public void setWidth(int value) {
    }

    public void setLastRow(int value) {
    }

    public void apply(Allocation in, Allocation out) {
        out.copyFrom(in);
    }
}
