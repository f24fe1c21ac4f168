/*
 * Byte frames are widened to ints, blended with a blurred copy, and clamped back to bytes, while
 * the edge, colour and sharpen calls copy their input to their output unchanged. The setters fill
 * four fields that later calls read: bufF and detailGain are used by forEachCombine, and scratchA
 * and planeA by invokeEdge. So setBufF must come before forEachCombine, and setScratchA and
 * setPlaneA before invokeEdge. Every other setter and kernel call here does nothing.
 */
package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernels of ImageFilter. What its calls show is computed: widening to ints and
 * clamping back to bytes, the plane the edge stage hands on (the frame), and the combine of that
 * plane with its blurred copy, base plus detailGain times detail. Where a call shows no more than
 * an input and an output, the image passes through; the histogram and mask stages keep their
 * buffers.
 */
public class ScanKernel {
    /**
     * The source that invokeEdge copies into planeA. It is null until setScratchA is called.
     */
    private Allocation scratchA;
    private Allocation planeA;
    private Allocation bufF;
    /**
     * At the default 1.0, forEachCombine gives back the plane unchanged, since blurred + 1 ×
     * (plane − blurred) = plane.
     */
    private float detailGain = 1.0f;

    public ScanKernel(RenderScript rs) {
    }

    public void forEachAccumulate(Allocation in, Allocation out) {
    }

    public void forEachColor(Allocation in, Allocation out) {
        pass(in, out);
    }

    public void forEachCombine(Allocation in, Allocation out) {
        // The input and bufF are both read whole as ints. bufF needs at least as many elements as
        // the input, or the loop indexes past the end of blurred.
        int[] plane = ints(in);
        int[] blurred = ints(bufF);
        for (int i = 0; i < plane.length; i++) {
            // The difference from the blurred copy is scaled and added back. With blurred 100,
            // plane 120 and gain 1.5, this gives 100 + 30 = 130. Nothing is clamped here, so
            // results can fall below 0 or rise above 255 until forEachToBytes clamps them.
            plane[i] = Math.round(blurred[i] + detailGain * (plane[i] - blurred[i]));
        }
        out.copyFrom(plane);
    }

    public void forEachEdge(Allocation in, Allocation out) {
        pass(in, out);
    }

    public void forEachHistogram(Allocation in, Allocation out) {
    }

    public void forEachMaskLow(Allocation in, Allocation out) {
    }

    public void forEachMaskMid(Allocation in, Allocation out) {
    }

    public void forEachNormalize(Allocation in, Allocation out) {
    }

    public void forEachRefine(Allocation in, Allocation out) {
    }

    public void forEachSharpen(Allocation in, Allocation out) {
        pass(in, out);
    }

    public void forEachToBytes(Allocation in, Allocation out) {
        int[] values = ints(in);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are clamped to 0..255 before the narrowing cast. A value of −5 becomes 0, and
            // 300 becomes 255. That 255 is stored as byte −1 and reads back as 255 through & 0xff.
            bytes[i] = (byte) Math.max(0, Math.min(255, values[i]));
        }
        out.copyFrom(bytes);
    }

    public void forEachToInts(Allocation in, Allocation out) {
        byte[] bytes = new byte[size(in)];
        in.copyTo(bytes);
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask reads each byte as unsigned, so byte −1 becomes 255 and not −1.
            values[i] = bytes[i] & 0xff;
        }
        out.copyFrom(values);
    }

    public void invokeColor() {
    }

    public void invokeEdge() {
        // setScratchA and setPlaneA must both have been called first, or this dereferences null.
        planeA.copyFrom(scratchA);
    }

    public void invokeHistogram() {
    }

    public void invokeSelectHistD() {
    }

    public void invokeSelectHistE() {
    }

    public void invokeSelectHistF() {
    }

    public void invokeSharpen() {
    }

    public void invokeTone() {
    }

    public void setBandCount(int value) {
    }

    public void setBandHigh(Allocation allocation) {
    }

    public void setBandIndex(int value) {
    }

    public void setBandLow(Allocation allocation) {
    }

    public void setBandMid(Allocation allocation) {
    }

    public void setBufF(Allocation allocation) {
        bufF = allocation;
    }

    public void setBufG(Allocation allocation) {
    }

    public void setDetailGain(float value) {
        detailGain = value;
    }

    public void setGradV(Allocation allocation) {
    }

    public void setGradY(Allocation allocation) {
    }

    public void setGradZ(Allocation allocation) {
    }

    public void setHeight(int value) {
    }

    public void setHistA(Allocation allocation) {
    }

    public void setHistB(Allocation allocation) {
    }

    public void setHistC(Allocation allocation) {
    }

    public void setHistD(Allocation allocation) {
    }

    public void setHistE(Allocation allocation) {
    }

    public void setHistF(Allocation allocation) {
    }

    public void setLutCoarse(Allocation allocation) {
    }

    public void setLutFine(Allocation allocation) {
    }

    public void setLutSize(int value) {
    }

    public void setLutTable(Allocation allocation) {
    }

    public void setMaskLow(Allocation allocation) {
    }

    public void setMaskMid(Allocation allocation) {
    }

    public void setOutput(Allocation allocation) {
    }

    public void setPassCount(int value) {
    }

    public void setPlaneA(Allocation allocation) {
        planeA = allocation;
    }

    public void setPlaneB(Allocation allocation) {
    }

    public void setScratchA(Allocation allocation) {
        scratchA = allocation;
    }

    public void setScratchB(Allocation allocation) {
    }

    public void setScratchC(Allocation allocation) {
    }

    public void setScratchD(Allocation allocation) {
    }

    public void setSigmaHigh(double value) {
    }

    public void setSigmaLow(double value) {
    }

    public void setTmpU(Allocation allocation) {
    }

    public void setTmpW(Allocation allocation) {
    }

    public void setTmpX(Allocation allocation) {
    }

    public void setWidth(int value) {
    }

    private static void pass(Allocation in, Allocation out) {
        // When input and output are the same allocation, the data is already in place, so no copy
        // is made.
        if (in != out) {
            out.copyFrom(in);
        }
    }

    private static int size(Allocation allocation) {
        // The element count is the X size times the Y size of the type. For example, 256 by 128
        // gives 32768.
        return allocation.getType().getX() * allocation.getType().getY();
    }

    private static int[] ints(Allocation allocation) {
        // The array is sized to the whole allocation, so copyTo fills every element.
        int[] values = new int[size(allocation)];
        allocation.copyTo(values);
        return values;
    }
}
