package com.selvitro.kit;

import android.content.Context;

import androidx.renderscript.RenderScript;

/**
 * The converter of a sector region (ProcessorFactory): a ScanConverter with its own ColorKernel,
 * on the RenderScript context that init (DeviceHub.initKernels) makes. The image has one row per
 * sample shown and is as wide as the fan, in square pixels.
 */
public class SectorFrameProcessor extends DscFrameProcessor {
    private static RenderScript renderScript;
    private final ScanConverter converter = new ScanConverter();

    public static void init(Context context) {
        renderScript = RenderScript.create(context);
    }

    public SectorFrameProcessor(float radius, float frequency, int lineCount, int sampleCount, float angleSpan, int depth, DetectionResult detectionResult) {
        sliceCount = lineCount;
        pitch = sampleCount;
        this.radius = radius;
        this.angleSpan = angleSpan;
        index = depth;
        spacing = 780000.0f / frequency;
        rows = depth;
        double depthMm = depth * spacing;
        double fanWidth = 2 * (radius + depthMm) * Math.sin(Math.min(angleSpan / 2, Math.PI / 2));
        double fanHeight = radius * (1 - Math.cos(angleSpan / 2)) + depthMm;
        width = (int) (rows * fanWidth / fanHeight) / 2 * 2;
        converter.init(renderScript, new ColorKernel(renderScript));
        converter.configure(width, rows, radius, angleSpan, frequency, lineCount, sampleCount, depth, detectionResult.lut);
    }

    @Override
    public void onResult(DetectionResult result) {
        converter.lookupAllocation.copy1DRangeFrom(0, 256, result.lut);
    }

    /** The sector image (RGBA, width by rows) of a frame of lines by samples, or null if it does not fit. */
    @Override
    public byte[] crop(byte[] data, int lines, int samples) {
        return converter.processFrame(data);
    }
}
