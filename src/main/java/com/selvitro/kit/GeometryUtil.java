/*
 * Static helpers that turn a RawImage into a Placeholder frame, build RegionParams from an imaging
 * setting's gain table, and convert between Android PointF and FloatPoint. buildShape chooses a
 * FrameFactory method by the image's concrete type and passes the same pixels and counts to each.
 */
package com.selvitro.kit;

import android.graphics.PointF;

public class GeometryUtil {
    private static final boolean assertionsOff = true;

    public static Placeholder buildShape(RawImage c) {
        if (assertionsOff || c != null) {
            Placeholder ho = null;
            byte[] pixels = c.rawData;
            // The counts passed to every factory call come from getMinIndex and getMaxIndex of the
            // image's setting.
            int lineCount = c.imagingSetting.getMinIndex();
            int sampleCount = c.imagingSetting.getMaxIndex();
            // The instanceof checks run in this order, so a type matching several takes the first
            // branch; any other type goes to createRawFrame with only pixels and counts.
            if (c instanceof BitmapSource) {
                BitmapSource.ConvexParams params = ((BitmapSource) c).params;
                ho = FrameFactory.createConvexFrame(params.data, params.scale, params.width, params.height, params.offsetX, params.offsetY, pixels, lineCount, sampleCount);
            } else if (c instanceof DepthProfile) {
                DepthProfile.Sample smpl = ((DepthProfile) c).sample;
                ho = FrameFactory.createConvexFrame(smpl.rawFrame, smpl.depth, smpl.lineIndex, smpl.frameIndex, smpl.width, smpl.height, pixels, lineCount, sampleCount);
            } else if (c instanceof ConvexImageWithSpacing) {
                ConvexImageWithSpacing.ConvexSpacingParams params2 = ((ConvexImageWithSpacing) c).params;
                ho = FrameFactory.createLinearFrame(params2.data, params2.scale, params2.width, params2.height, params2.offsetX, params2.offsetY, pixels, lineCount, sampleCount);
            } else if (c instanceof LinearProfile) {
                LinearProfile.FrameData meta = ((LinearProfile) c).data;
                ho = FrameFactory.createLinearFrame(meta.headerBytes, meta.depth, meta.channels, meta.stride, meta.frameWidth, meta.frameHeight, pixels, lineCount, sampleCount);
            } else {
                ho = FrameFactory.createRawFrame(pixels, lineCount, sampleCount);
            }
            return ho;
        }
        throw new AssertionError();
    }

    public static RegionParams buildRegion(ImagingSetting provider, int level) {
        ImagingSetting.GainCurve task = provider.getGainTable(level);
        // There are seven slots, so a levelCount above 7 throws ArrayIndexOutOfBoundsException in
        // the copy loop; unused slots stay 0.
        float[] levelScales = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // Other providers, and a ChartView that is not split, get one level with scale 0.
        int levelScaleCount = 1;
        if (provider instanceof MultiLevelSetting) {
            int reference = ((MultiLevelSetting) provider).settings.levelCount;
            levelScaleCount = reference;
            if (reference >= 1) {
                for (int index = 0; index < reference; index++) {
                    levelScales[index] = ((MultiLevelSetting) provider).settings.levels[index];
                }
            }
        } else if (provider instanceof ChartView) {
            // A split chart uses three level scales: 0, +7 and -7.
            if (((ChartView) provider).isSplit()) {
                levelScaleCount = 3;
            }
            if (levelScaleCount == 3) {
                levelScales[0] = 0.0f;
                levelScales[1] = 7.0f;
                levelScales[2] = -7.0f;
            }
        }
        // level also indexes coarseSteps, so it must be a valid index into that array.
        return RegionFactory.createRegion(task.sensitivity, task.offset, task.getScaledGain(level), task.lowIndex, task.highIndex, task.coarseSteps[level], levelScaleCount, levelScales);
    }

    /**
     * Both converters return null for null input.
     */
    public static FloatPoint toPoint(PointF pnt) {
        if (pnt == null) {
            return null;
        }
        return new FloatPoint(pnt.x, pnt.y);
    }

    public static PointF toPointF(FloatPoint pnt) {
        if (pnt == null) {
            return null;
        }
        return new PointF(pnt.x, pnt.y);
    }
}
