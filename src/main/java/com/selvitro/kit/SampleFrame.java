/*
 * Extends ImageFrame with a second byte array, its own width and height, and scale, stride and
 * channel fields.
 */
package com.selvitro.kit;

public class SampleFrame extends ImageFrame {
    public byte[]data2;
    public float scale;
    public int stride;
    public int channels;
    public int width2, height2;
}
