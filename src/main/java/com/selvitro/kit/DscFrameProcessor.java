package com.selvitro.kit;

/**
 * A converter of frames into a sector image of width by rows pixels: sliceCount lines of pitch
 * samples, spanning angleSpan radians from an array of the given radius (mm), index samples
 * shown at spacing mm each.
 */
public class DscFrameProcessor extends FrameProcessor {
    public int width;
    public int rows;
    public int sliceCount;
    public int pitch;
    public float radius;
    public float angleSpan;
    public int index;
    public float spacing;
}
