package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernels of RsImageFilter. Its calls show no more than inputs and outputs: the
 * output frame is the input frame, and the half-size and padded stages keep their buffers.
 */
public class ImageKernel {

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

    public void computeOutputFrame(Allocation in, Allocation out) {
        out.copyFrom(in);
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

    public void setBaseThreshold(int value) {
    }

    public void setFirstHighThreshold(int value) {
    }

    public void setFirstLowThreshold(int value) {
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
    }

    public void setSecondLowThreshold(int value) {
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
