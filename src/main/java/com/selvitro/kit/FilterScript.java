package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernel of RsImageFilter2: the members its caller uses; what it computes is not
 * written yet.
 */
public class FilterScript {

    public FilterScript(RenderScript rs) {
    }

    public void setWidth(int value) {
    }

    public void setLastRow(int value) {
    }

    public void apply(Allocation in, Allocation out) {
    }
}
