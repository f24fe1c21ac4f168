package com.selvitro.kit;

/**
 * A sector of width lines by height samples: the array's radius (originX, mm; the fan's apex lies
 * this far above the first sample), its sampling frequency (originY, Hz: 780000 / originY mm per
 * sample), the span of the lines (angle, radians) and the samples shown (depth).
 */
public class BoxRegionParams extends RegionParams {
    public final float originX;
    public final float originY;
    public final int width;
    public final int height;
    public final float angle;
    public final int depth;

    public BoxRegionParams(float originX, float originY, int width, int height, float angle, int depth) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.angle = angle;
        this.depth = depth;
    }

    @Override
    public String getKey() {
        return originX + "/" + originY + "/" + width + "/" + height + "/" + angle + "/" + depth;
    }
}
