package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The RenderScript kernels of ImageFilter: the members its caller uses; what they compute is not written yet.
 */
public class ScanKernel {

    public ScanKernel(RenderScript rs) {
    }

    public void forEachAccumulate(Allocation in, Allocation out) {
    }

    public void forEachColor(Allocation in, Allocation out) {
    }

    public void forEachCombine(Allocation in, Allocation out) {
    }

    public void forEachEdge(Allocation in, Allocation out) {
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
    }

    public void forEachToBytes(Allocation in, Allocation out) {
    }

    public void forEachToInts(Allocation in, Allocation out) {
    }

    public void invokeColor() {
    }

    public void invokeEdge() {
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
    }

    public void setBufG(Allocation allocation) {
    }

    public void setDetailGain(float value) {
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
    }

    public void setPlaneB(Allocation allocation) {
    }

    public void setScratchA(Allocation allocation) {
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
}
