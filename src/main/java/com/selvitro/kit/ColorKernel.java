/*
 * All state lives in the fields that the setters fill, so every setter a pass reads must be called
 * before forEachSetup or forEachConvert. forEachSetup writes the (line, sample) map into its out
 * allocation. forEachConvert then reads the map through the SizedAllocation given to
 * setHalfBuffer, so those two must be the same map. Each pass copies the map, the frame and the
 * table out into Java arrays, works on the calling thread and copies the result back. The second
 * block of methods forwards to the first under FisheyeRenderer's names.
 */
package com.selvitro.kit;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The scan-conversion kernel of ScanConverter; FisheyeRenderer calls it under other names. Setup
 * maps each output pixel to the fractional (line, sample) it shows, as ScanConverter.pointToPolar
 * does; convert samples the frame (line after line) there bilinearly and colours the value through
 * the 256-entry table (red in the low byte, alpha in the high byte). Pixels off the lines or
 * samples stay 0. A map of half the image width holds the left half, the right half mirrors it.
 * The steered box render (ScanConverter.renderRotated*, FisheyeRenderer's tilted passes) reaches
 * no job: its members keep the output size and draw nothing.
 */
public class ColorKernel {
    private int imageWidth;
    private int imageHeight;
    private int lineCount;
    private int sampleCount;
    /**
     * A negative radius flips the sign of both the distance and the angle in forEachSetup.
     */
    private float radius;
    private float angleSpan;
    /**
     * Converts output pixels into the units of radius. sampleScale converts those units into
     * samples.
     */
    private float pixelScale;
    private float sampleScale;
    /**
     * The pixel at (originX, originY) is the fan's apex, where distance is 0.
     */
    private float originX;
    private float originY;
    private Allocation lineBuffer;
    private Allocation lookupAllocation;
    private SizedAllocation halfBuffer;
    /**
     * Only stored here and returned by getOutputWidth.
     */
    private int outputWidth;

    /**
     * The context is not kept. Every pass runs in Java.
     */
    public ColorKernel(RenderScript rs) {
    }

    public void setImageWidth(int value) {
        imageWidth = value;
    }

    public void setImageHeight(int value) {
        imageHeight = value;
    }

    public void setLineBuffer(Allocation allocation) {
        lineBuffer = allocation;
    }

    public void setLookupAllocation(Allocation allocation) {
        lookupAllocation = allocation;
    }

    public void setLineCount(int value) {
        lineCount = value;
    }

    public void setSampleCount(int value) {
        sampleCount = value;
    }

    public void setHalfBuffer(SizedAllocation map) {
        halfBuffer = map;
    }

    /**
     * Overrides any earlier setLineCount or setSampleCount. The last call wins, and the long
     * counts are truncated to int.
     */
    public void setGeometry(long lines, long samples, float radius, float angleSpan, float pixelScale, float sampleScale, float originX, float originY) {
        this.lineCount = (int) lines;
        this.sampleCount = (int) samples;
        this.radius = radius;
        this.angleSpan = angleSpan;
        this.pixelScale = pixelScale;
        this.sampleScale = sampleScale;
        this.originX = originX;
        this.originY = originY;
    }

    /** Fills the map out: for each of its pixels, row after row, the (line, sample) it shows. */
    public void forEachSetup(Allocation in, Allocation out) {
        // rowWidth is only correct if the map has exactly imageHeight rows. For example, a 100 by
        // 100 map with imageHeight 100 gives rowWidth 100, which is half of a 200-wide image.
        int count = out.getType().getX() * out.getType().getY();
        int rowWidth = count / imageHeight;
        float[] map = new float[count * 2];
        for (int i = 0; i < count; i++) {
            double dx = (i % rowWidth - originX) * pixelScale;
            double dy = (i / rowWidth - originY) * pixelScale;
            double distance = Math.sqrt(dx * dx + dy * dy);
            // The angle is measured from the vertical through the apex. At the apex itself, 0/0
            // gives NaN, and convert later skips that pixel.
            double angle = Math.atan(dx / dy);
            // With radius -20 and distance 15, the sample becomes (-15 + 20) / sampleScale.
            // Samples then count toward the apex, and points farther than 20 fall below sample 0.
            if (radius < 0) {
                distance = -distance;
                angle = -angle;
            }
            map[2 * i] = (float) ((angleSpan / 2 + angle) / (angleSpan / (lineCount - 1.0)));
            // The arc at distance radius is sample 0. With radius 20, sampleScale 0.1 and distance
            // 30, the sample is 100.
            map[2 * i + 1] = (float) ((distance - radius) / sampleScale);
        }
        // out must hold two floats per cell, the line first and then the sample.
        out.copyFrom(map);
    }

    /** Converts the bound frame through the bound map into out (RGBA, imageWidth by imageHeight). */
    public void forEachConvert(Allocation in, Allocation out) {
        // in is not read. The frame comes from setLineBuffer.
        convert(halfBuffer.getAllocation(), out);
    }

    private void convert(Allocation mapAllocation, Allocation out) {
        int count = mapAllocation.getType().getX() * mapAllocation.getType().getY();
        int rowWidth = count / imageHeight;
        float[] map = new float[count * 2];
        mapAllocation.copyTo(map);
        // The frame is lineCount lines of sampleCount bytes each, and a line's samples are
        // adjacent.
        byte[] samples = new byte[lineCount * sampleCount];
        lineBuffer.copyTo(samples);
        int[] table = new int[256];
        lookupAllocation.copyTo(table);
        byte[] rgba = new byte[imageWidth * imageHeight * 4];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Columns past the map are read mirrored. With imageWidth 200 and rowWidth 100, x
                // = 150 reads column 49. A full-width map is never mirrored.
                int column = x < rowWidth ? x : imageWidth - 1 - x;
                float line = map[2 * (y * rowWidth + column)];
                float sample = map[2 * (y * rowWidth + column) + 1];
                if (column != x) {
                    line = lineCount - 1 - line;
                }
                // The test is written as a negated conjunction so that NaN also fails it. Skipped
                // pixels keep the 0 bytes of the fresh array, which is transparent black.
                if (!(line >= 0 && line <= lineCount - 1 && sample >= 0 && sample <= sampleCount - 1)) {
                    continue;
                }
                int line0 = (int) line;
                int sample0 = (int) sample;
                // Clamping keeps the last line and the last sample inside the frame. Their weight
                // is 0 there anyway.
                int line1 = Math.min(line0 + 1, lineCount - 1) * sampleCount;
                int sample1 = Math.min(sample0 + 1, sampleCount - 1);
                float lineWeight = line - line0;
                float sampleWeight = sample - sample0;
                // line0 turns into a row offset only after lineWeight has used its index.
                line0 *= sampleCount;
                float near = (samples[line0 + sample0] & 0xff) * (1 - sampleWeight) + (samples[line0 + sample1] & 0xff) * sampleWeight;
                float far = (samples[line1 + sample0] & 0xff) * (1 - sampleWeight) + (samples[line1 + sample1] & 0xff) * sampleWeight;
                // Adding 0.5 rounds the value to the nearest entry. Because the interpolated value
                // is at most 255, the index stays within 0..255.
                int colour = table[(int) (near + (far - near) * lineWeight + 0.5f)];
                int p = (y * imageWidth + x) * 4;
                // The bytes are written from the low byte up, so 0xFF808080 becomes 0x80, 0x80,
                // 0x80, 0xFF, which is R, G, B, A.
                rgba[p] = (byte) colour;
                rgba[p + 1] = (byte) (colour >> 8);
                rgba[p + 2] = (byte) (colour >> 16);
                rgba[p + 3] = (byte) (colour >>> 24);
            }
        }
        // out must hold imageWidth * imageHeight * 4 bytes.
        out.copyFrom(rgba);
    }

    public void setOutputWidth(int value) {
        outputWidth = value;
    }

    public void setOutputHeight(int value) {
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public void setRotation(float degrees) {
    }

    public void setRotatedBuffer(SizedAllocation map) {
    }

    public void forEachRotatedBuffer(Allocation in, Allocation out) {
    }

    public void setStride(int value) {
    }

    public void setInputI8(Allocation allocation) {
    }

    public void setInputU8(Allocation allocation) {
    }

    public void setRotatedDepthA(Allocation allocation) {
    }

    public void setRotatedDepthB(Allocation allocation) {
    }

    public void setRotatedU8A(Allocation allocation) {
    }

    public void setRotatedU8B(Allocation allocation) {
    }

    public void prepareDepth() {
    }

    public void setRegion(int left, int top, int right, int bottom, float rotation, int samples) {
    }

    public void forEachRotatedDepthA(Allocation in, Allocation out) {
    }

    public void forEachRotatedDepthB(Allocation in, Allocation out) {
    }

    public void forEachRotatedU8A(Allocation in, Allocation out) {
    }

    public void forEachRotatedU8B(Allocation in, Allocation out) {
    }

    public void setDepthBounds(int left, int right, int top, int bottom, int offsetX, int offsetY) {
    }

    public void forEachDepthOutput(Allocation in, Allocation out) {
    }

    public void setU8Bounds(int left, int right, int top, int bottom, int offsetX, int offsetY) {
    }

    public void forEachU8Output(Allocation in, Allocation out) {
    }

    // FisheyeRenderer's names for the same kernel.

    public void setWidth(int value) {
        setImageWidth(value);
    }

    public void setHeight(int value) {
        setImageHeight(value);
    }

    public void setInput(Allocation allocation) {
        setLineBuffer(allocation);
    }

    public void setLut(Allocation allocation) {
        setLookupAllocation(allocation);
    }

    /**
     * The input width is the line count, and the input height (setInputHeight) is the sample
     * count.
     */
    public void setInputWidth(int value) {
        setLineCount(value);
    }

    public void setInputHeight(int value) {
        setSampleCount(value);
    }

    public void uploadParams(long lines, long samples, float radius, float angleSpan, float pixelScale, float sampleScale, float originX, float originY) {
        setGeometry(lines, samples, radius, angleSpan, pixelScale, sampleScale, originX, originY);
    }

    public void applyParams(Allocation in, Allocation out) {
        forEachSetup(in, out);
    }

    /**
     * Converts through the map passed in, rather than the one bound with setHalfBuffer.
     */
    public void copyRgba(Allocation map, Allocation out) {
        convert(map, out);
    }

    public void setMode(int tilt) {
    }

    public void applyTable(Allocation in, Allocation out) {
    }

    public void prepare() {
    }

    public void configure(int firstSample, int lastSample, int firstLine, int lastLine, float tilt, int samples) {
    }

    public void applyLookup(Allocation in, Allocation out) {
    }

    public void mapRgba(Allocation map, Allocation out) {
    }

    public void applyLookupU8(Allocation in, Allocation out) {
    }

    public void mapU8(Allocation map, Allocation out) {
    }

    public void runStepR(int left, int right, int top, int bottom, int stepX, int stepY) {
    }

    public void runStepS(int left, int right, int top, int bottom, int stepX, int stepY) {
    }

    public void setRawInput(Allocation allocation) {
    }

    public void setRawU8(Allocation allocation) {
    }

    public void setTempA(Allocation allocation) {
    }

    public void setTempB(Allocation allocation) {
    }

    public void setTempU8A(Allocation allocation) {
    }

    public void setTempU8B(Allocation allocation) {
    }
}
