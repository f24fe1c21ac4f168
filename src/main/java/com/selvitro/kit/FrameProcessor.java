/*
 * Each method ignores its arguments: onResult does nothing, and transform, crop and warp all
 * return null whatever they are passed.
 */
package com.selvitro.kit;

public class FrameProcessor {

    public void onResult(DetectionResult r){}

    public byte[] transform(byte[] data, float slope, int speed, int degree, int width, int height){return null;}

    public byte[] crop(byte[] data, int x, int y){return null;}

    public byte[] warp(byte[] inData, float cornerRadii, int centerX, int centerY, int width, int height){
        return null;
    }
}
