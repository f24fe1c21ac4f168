package com.selvitro.kit;

/**
 * Singleton that builds a GradientProvider for a frame through ModelCache
 * and keeps the last result.
 */
public class ImagePipeline {

    /**
     * Lazy singleton without synchronization.
     */
    public static ImagePipeline instance;
    private GradientProvider result;

    public static ImagePipeline getInstance() {
        if (instance == null) {
            instance = new ImagePipeline();
        }
        return instance;
    }

    /**
     * Builds the display for a given frame index.
     *
     * @param setting imaging settings
     * @param index frame index
     * @return built GradientProvider
     */
    public GradientProvider buildFrameAt(ImagingSetting setting, int index) {
        ImagingSetting.GainCurve gainCurve = setting.getGainTable(index);
        DetectionResult detectionResult = new DetectionResult(gainCurve.curveLut);
        RegionParams region = GeometryUtil.buildRegion(setting, index);
        GradientProvider display = ModelCache.getInstance().createDisplay(region, detectionResult);
        this.result = display;
        return display;
    }

    /**
     * Builds the display and then the image for a RawImage.
     *
     * @param rawImage raw frame data
     * @return built GradientProvider
     */
    public GradientProvider buildFrame(RawImage rawImage) {
        ImagingSetting.GainCurve gainCurve = rawImage.imagingSetting.getGainTable(rawImage.index);
        DetectionResult detectionResult = new DetectionResult(gainCurve.curveLut);
        RegionParams region = GeometryUtil.buildRegion(rawImage.imagingSetting, rawImage.index);
        // The display is created, but result holds the image provider built after it.
        ModelCache.getInstance().createDisplay(region, detectionResult);

        Placeholder shape = GeometryUtil.buildShape(rawImage);
        GradientProvider image = ModelCache.getInstance().createImage(shape);

        this.result = image;
        return image;
    }

    public GradientProvider getResult() {
        return this.result;
    }

    /**
     * The next getInstance makes a new pipeline; callers keeping this one still use it, with no
     * result.
     */
    public void reset() {
        instance = null;
        this.result = null;
    }
}
