package com.selvitro.kit;

/**
 * A recorded signal taken from an enhanced frame; it keeps the enhancement values.
 */
public class ExtendedFrame extends RecordedSignal {
    public int contrast;
    public int brightness;
    public int sharpness;
}
