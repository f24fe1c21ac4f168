package com.selvitro.kit;

/**
 * Static factory for FrameProcessor instances.
 */
public class ProcessorFactory {

    /**
     * Creates the FrameProcessor for the given region.
     *
     * @param region render parameters
     * @param detectionResult detection result passed to the processor
     * @return an SectorFrameProcessor for BoxRegionParams, otherwise null
     */
    public static FrameProcessor create(RegionParams region, DetectionResult detectionResult) {
        // Only BoxRegionParams is supported; any other region, including null, yields null, which
        // callers must handle.
        if (region instanceof BoxRegionParams) {
            BoxRegionParams boxRegion = (BoxRegionParams) region;
            return new SectorFrameProcessor(
                boxRegion.radius,
                boxRegion.frequency,
                boxRegion.lineCount,
                boxRegion.sampleCount,
                boxRegion.angleSpan,
                boxRegion.depth,
                detectionResult
            );
        }

        return null;
    }

}
