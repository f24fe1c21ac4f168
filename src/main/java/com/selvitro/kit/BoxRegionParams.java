package com.selvitro.kit;

/**
 * A sector of lineCount lines by sampleCount samples: the array's radius (mm; the fan's apex lies
 * this far above the first sample), its sampling frequency (Hz: 780000 / frequency mm per sample),
 * the span of the lines (angleSpan, radians) and the samples shown (depth).
 */
public class BoxRegionParams extends RegionParams {
    public final float radius;
    public final float frequency;
    public final int lineCount;
    public final int sampleCount;
    public final float angleSpan;
    public final int depth;

    public BoxRegionParams(float radius, float frequency, int lineCount, int sampleCount, float angleSpan, int depth) {
        this.radius = radius;
        this.frequency = frequency;
        this.lineCount = lineCount;
        this.sampleCount = sampleCount;
        this.angleSpan = angleSpan;
        this.depth = depth;
    }

    @Override
    public String getKey() {
        return radius + "/" + frequency + "/" + lineCount + "/" + sampleCount + "/" + angleSpan + "/" + depth;
    }
}
