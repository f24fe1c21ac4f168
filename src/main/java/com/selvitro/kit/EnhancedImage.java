/*
 * Holds a frame together with the enhancement values it was captured with. isEnhanced always
 * returns true, while isValid and isReady always return false.
 */
package com.selvitro.kit;

/**
 * A frame with the enhancement it was taken with.
 */
public class EnhancedImage extends RawImage {
    public int contrast;
    public int brightness;
    public int sharpness;
    public int dynamicRange;
    public int hmc;
    public int enhanced;
    public int fp;
    public int enhanceLevel;
    public int drValue;
    public boolean harmonic;
    public Object view;
    /**
     * focusPositions starts as null.
     */
    public float[] focusPositions;
    /**
     * Starts as an empty array, so getMarkers returns null only if the field is set to null.
     */
    public float[] markers = new float[0];

    @Override
    public boolean isEnhanced() {
        return true;
    }

    public boolean isValid() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public float[] getFocusPositions() {
        return focusPositions;
    }

    public float[] getMarkers() {
        return markers;
    }
}
