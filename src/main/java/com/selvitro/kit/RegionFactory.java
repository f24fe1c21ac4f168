package com.selvitro.kit;

/**
 * Regions from a probe's gain curve (GeometryUtil.buildRegion).
 */
public class RegionFactory {

    /**
     * radius (mm), span (radians), sampling frequency (Hz), lines, samples per line and the
     * samples shown give the sector. Steered levels (levelCount above 1, at levelScales degrees)
     * have no converter of their own: the region is the unsteered one.
     */
    public static RegionParams createRegion(float radius, float angleSpan, float frequency, int lineCount, int sampleCount, int depth, int levelCount, float[] levelScales) {
        return new BoxRegionParams(radius, frequency, lineCount, sampleCount, angleSpan, depth);
    }
}
