/*
 * computeOutputFrame is the only method here that reads or writes pixels. It runs the static
 * smooth twice, with the thresholds stored by the five threshold setters, so those setters must be
 * called before it. FilterScript calls smooth directly with its own thresholds. smooth builds a
 * new array on each call, so a pass reads only the pixels of the pass before it.
 */
package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernels of RsImageFilter. The output frame is the input frame with its speckle
 * reduced at the thresholds that RsImageFilter sets per mode; the half-size and padded stages,
 * which no output reads, keep their buffers.
 */
public class ImageKernel {
    /**
     * All thresholds start at 0. With every threshold at 0, only neighbours equal to the centre
     * get any weight, so the frame comes out unchanged.
     */
    private int firstLowThreshold, firstHighThreshold;
    private int secondLowThreshold, secondHighThreshold;
    private int baseThreshold;

    /**
     * The context is not kept, and every pass runs in Java.
     */
    public ImageKernel(RenderScript rs) {
    }

    public void advanceHalfU8GIteration() {
    }

    public void advanceHalfU8HIteration() {
    }

    public void advanceI16PadDIteration() {
    }

    public void advanceU8HalfEIteration() {
    }

    public void advanceU8PadFIteration() {
    }

    public void computeHalfU8B(Allocation in, Allocation out) {
    }

    public void computeHalfU8C(Allocation in, Allocation out) {
    }

    public void computeI16HalfA(Allocation in, Allocation out) {
    }

    public void computeI16PadB(Allocation in, Allocation out) {
    }

    public void computeI16PadC(Allocation in, Allocation out) {
    }

    public void computeI32HalfA(Allocation in, Allocation out) {
    }

    /**
     * Two smoothing passes, at the first and then the second thresholds. A difference under the base
     * threshold is always smoothed.
     */
    public void computeOutputFrame(Allocation in, Allocation out) {
        // in must hold one unsigned byte per cell, in rows of X bytes.
        int rowLength = in.getType().getX();
        byte[] frame = new byte[rowLength * in.getType().getY()];
        in.copyTo(frame);
        // The base threshold raises a lower low threshold. For example, a first low of 10 with a
        // base of 15 smooths differences up to 15.
        frame = smooth(frame, rowLength, Math.max(firstLowThreshold, baseThreshold), firstHighThreshold);
        // This pass reads the output of the first pass, not the input.
        frame = smooth(frame, rowLength, Math.max(secondLowThreshold, baseThreshold), secondHighThreshold);
        out.copyFrom(frame);
    }

    /**
     * One pass over a frame of rows of rowLength bytes: each pixel becomes the weighted mean of its
     * 3x3 neighbourhood. A neighbour that differs by up to low counts in full, one that differs by
     * high or more (an edge) not at all, one in between in proportion.
     */
    static byte[] smooth(byte[] frame, int rowLength, int low, int high) {
        // A rowLength of 0 throws ArithmeticException. Bytes past the last full row stay 0 in the
        // output.
        int rows = frame.length / rowLength;
        byte[] out = new byte[frame.length];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < rowLength; x++) {
                // The & 0xff reads each byte as 0..255.
                int centre = frame[y * rowLength + x] & 0xff;
                float sum = 0, weights = 0;
                // The neighbourhood is clipped at the borders, so a corner pixel averages 4 cells
                // and an edge pixel averages 6.
                for (int ny = Math.max(0, y - 1); ny <= Math.min(rows - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(rowLength - 1, x + 1); nx++) {
                        int value = frame[ny * rowLength + nx] & 0xff;
                        int difference = Math.abs(value - centre);
                        // With low 20 and high 30, a difference of 25 weighs (30 - 25) / 10 = 0.5.
                        // The division is reached only when low < difference < high, so high - low
                        // is never 0 there; when low >= high, the weights are only 1 or 0.
                        float weight = difference <= low ? 1 : difference >= high ? 0 : (float) (high - difference) / (high - low);
                        sum += weight * value;
                        // When low is at least 0, the centre itself counts with weight 1, so
                        // weights is never 0.
                        weights += weight;
                    }
                }
                // For example, with low 20 and high 40, a centre of 100 next to eight neighbours
                // of 100 and one of 200 stays 100, so the edge is kept. A mean of 200 is stored as
                // the byte -56 and read back as 200.
                out[y * rowLength + x] = (byte) Math.round(sum / weights);
            }
        }
        // The input array is left untouched.
        return out;
    }

    public void computeU16HalfA(Allocation in, Allocation out) {
    }

    public void computeU16HalfD(Allocation in, Allocation out) {
    }

    public void computeU8HalfA(Allocation in, Allocation out) {
    }

    public void computeU8HalfB(Allocation in, Allocation out) {
    }

    public void computeU8HalfD(Allocation in, Allocation out) {
    }

    public void computeU8PadC(Allocation in, Allocation out) {
    }

    public void computeU8PadD(Allocation in, Allocation out) {
    }

    public void configureHalfU8C() {
    }

    public void configureHalfU8G() {
    }

    public void configureU8HalfDFirstPass() {
    }

    public void configureU8HalfDSecondPass() {
    }

    public void downsampleInput(Allocation in, Allocation out) {
    }

    public void finishU8HalfEIterations() {
    }

    public void initialize() {
    }

    public void iterateHalfU8G(Allocation in, Allocation out) {
    }

    public void iterateHalfU8H(Allocation in, Allocation out) {
    }

    public void iterateI16PadD(Allocation in, Allocation out) {
    }

    public void iterateU8HalfE(Allocation in, Allocation out) {
    }

    public void iterateU8PadF(Allocation in, Allocation out) {
    }

    public void prepareDownsample() {
    }

    public void prepareHalfU8C() {
    }

    public void prepareHalfU8G() {
    }

    public void prepareOutputFrame() {
    }

    public void prepareU8HalfD() {
    }

    public void prepareU8Pad() {
    }

    public void resetHalfU8G() {
    }

    public void seedHalfU8G() {
    }

    /**
     * This and the other threshold setters take effect at the next computeOutputFrame.
     */
    public void setBaseThreshold(int value) {
        baseThreshold = value;
    }

    public void setFirstHighThreshold(int value) {
        firstHighThreshold = value;
    }

    public void setFirstLowThreshold(int value) {
        firstLowThreshold = value;
    }

    public void setFloatHalf(Allocation allocation) {
    }

    public void setHalfHeight(int value) {
    }

    public void setHalfU8A(Allocation allocation) {
    }

    public void setHalfU8B(Allocation allocation) {
    }

    public void setHalfU8C(Allocation allocation) {
    }

    public void setHalfU8D(Allocation allocation) {
    }

    public void setHalfU8E(Allocation allocation) {
    }

    public void setHalfU8F(Allocation allocation) {
    }

    public void setHalfU8G(Allocation allocation) {
    }

    public void setHalfU8H(Allocation allocation) {
    }

    public void setHalfU8I(Allocation allocation) {
    }

    public void setHalfWidth(int value) {
    }

    public void setHeight(int value) {
    }

    public void setHistogram(Allocation allocation) {
    }

    public void setI16HalfA(Allocation allocation) {
    }

    public void setI16HalfB(Allocation allocation) {
    }

    public void setI16PadA(Allocation allocation) {
    }

    public void setI16PadB(Allocation allocation) {
    }

    public void setI16PadC(Allocation allocation) {
    }

    public void setI16PadD(Allocation allocation) {
    }

    public void setI16PadE(Allocation allocation) {
    }

    public void setI16PadStride(int value) {
    }

    public void setI32Frame(Allocation allocation) {
    }

    public void setI32HalfA(Allocation allocation) {
    }

    public void setI32HalfB(Allocation allocation) {
    }

    public void setInput(Allocation allocation) {
    }

    public void setLookupTable(Histogram histogram) {
    }

    public void setSecondHighThreshold(int value) {
        secondHighThreshold = value;
    }

    public void setSecondLowThreshold(int value) {
        secondLowThreshold = value;
    }

    public void setU16HalfA(Allocation allocation) {
    }

    public void setU16HalfB(Allocation allocation) {
    }

    public void setU16HalfC(Allocation allocation) {
    }

    public void setU16HalfD(Allocation allocation) {
    }

    public void setU8Frame(Allocation allocation) {
    }

    public void setU8HalfA(Allocation allocation) {
    }

    public void setU8HalfB(Allocation allocation) {
    }

    public void setU8HalfC(Allocation allocation) {
    }

    public void setU8HalfD(Allocation allocation) {
    }

    public void setU8HalfE(Allocation allocation) {
    }

    public void setU8HalfF(Allocation allocation) {
    }

    public void setU8HalfG(Allocation allocation) {
    }

    public void setU8PadA(Allocation allocation) {
    }

    public void setU8PadB(Allocation allocation) {
    }

    public void setU8PadC(Allocation allocation) {
    }

    public void setU8PadD(Allocation allocation) {
    }

    public void setU8PadE(Allocation allocation) {
    }

    public void setU8PadF(Allocation allocation) {
    }

    public void setU8PadStride(int value) {
    }

    public void setWidth(int value) {
    }

    public void startHalfU8GIterations() {
    }

    public void startHalfU8HIterations() {
    }

    public void startI16PadDIterations() {
    }

    public void startU8HalfEIterations() {
    }

    public void startU8PadFIterations() {
    }

    public void updateI16HalfB(Allocation in, Allocation out) {
    }

    public void updateI16PadA(Allocation in, Allocation out) {
    }

    public void updateI32Frame(Allocation in, Allocation out) {
    }

    public void updateU8Frame(Allocation in, Allocation out) {
    }

    public void updateU8HalfG(Allocation in, Allocation out) {
    }

    public void updateU8PadB(Allocation in, Allocation out) {
    }
}
