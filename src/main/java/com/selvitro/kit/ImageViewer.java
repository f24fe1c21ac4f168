/*
 * Keeps one viewer per string key and turns images into bitmaps, and points into mapped points,
 * through the shared pipeline result. A caller sets the view size with setSize or setDimensions,
 * then calls renderFrame or configure, which build the pipeline frame when needed. Each render,
 * configure and point mapping first pushes this viewer's width through setViewWidth and its height
 * through setScale, so the result carries the size of whichever viewer used it last. The three
 * bitmap getters fall back to GradientProvider.DEFAULT_PROVIDER when no result exists. getMinScale
 * returns 0.2 in that case, and the other getters read the result directly.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-viewer state is only the view size. Every frame, bitmap and mapping goes through the shared
 * ImagePipeline result, so all viewers act on the same pipeline and share the source it was last
 * built from.
 */
public class ImageViewer {
    /**
     * Filled lazily by getInstance; entries are never removed here.
     */
    private static Map<String, ImageViewer> instances = new HashMap<>();

    private float width;

    private float height;

    public static final int MODE_OFF = 0;

    public static final int MODE_ON = 1;

    public static int instanceCount;

    /**
     * Static, so it is shared by all viewers. null means the next renderFrame call rebuilds.
     */
    private static RawImage currentSource;

    public ImageViewer() {
        // Creates the pipeline singleton, because several methods read ImagePipeline.instance
        // directly instead of calling getInstance.
        ImagePipeline.getInstance();
    }

    /**
     * A null key returns null and stores nothing; repeated calls with one key return the same
     * viewer.
     */
    public static ImageViewer getInstance(String key) {
        if (key == null) {
            return null;
        }
        ImageViewer instance = instances.get(key);
        if (instance == null) {
            instance = new ImageViewer();
            instances.put(key, instance);
        }
        return instance;
    }

    public Bitmap getOriginalBitmap(ImagingSetting setting) {
        // Falls back to DEFAULT_PROVIDER when the pipeline has no result yet; the same pattern
        // applies in getProcessedBitmap and getFilteredBitmap.
        GradientProvider result = ImagePipeline.instance.getResult();
        if (result == null) {
            result = GradientProvider.DEFAULT_PROVIDER;
        }
        return result.getOutlineBitmap();
    }

    public PointF getCenterPoint() {
        // There is no fallback here, so a pipeline result must already exist.
        return GeometryUtil.toPointF(ImagePipeline.getInstance().getResult().getOffset());
    }

    public float getHeight() {
        return this.height;
    }

    public float getWidth() {
        return this.width;
    }

    public float getScaleFactor() {
        return ImagePipeline.getInstance().getResult().getScaleFactor();
    }

    /**
     * Resets the shared pipeline, which affects every viewer and not only this one; reset does the
     * same.
     */
    public void release() {
        ImagePipeline.getInstance().reset();
        currentSource = null;

    }

    public boolean isReady() {
        return true;
    }

    public float getMinScale() {
        if (ImagePipeline.getInstance().getResult() == null) {
            // With no result yet this returns 0.2; otherwise the result's view spacing is the
            // minimum scale.
            return 0.2f;
        }
        return ImagePipeline.getInstance().getResult().getViewSpacing();
    }

    public float getMaxScale() {
        return ImagePipeline.getInstance().getResult().getSampleSpacing();
    }

    public void reset() {
        ImagePipeline.getInstance().reset();
        currentSource = null;
    }

    /**
     * Both sides must be positive. Otherwise nothing changes and false is returned, so (800, 0)
     * keeps the old size. The new size reaches the pipeline only on the next render, configure or
     * mapping call.
     */
    public boolean setSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            return true;
        }
        return false;
    }

    public void applySize(RawImage image) {
        // Goes straight to configure, so currentSource is left untouched.
        configure(image.imagingSetting, image.index);
    }

    public float getAngle() {
        return ImagePipeline.getInstance().getResult().getAngleSpan();
    }

    public boolean setDimensions(int width, int height, int flags) {
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            return true;
        }
        return false;
    }

    public PointF transformPoint(PointF point) {
        FloatPoint screenPoint = GeometryUtil.toPoint(point);
        // This viewer's size is pushed before converting, because another viewer may have left its
        // own size on the shared result.
        ImagePipeline.getInstance().getResult().setViewWidth(this.width);
        ImagePipeline.getInstance().getResult().setScale(this.height);
        return GeometryUtil.toPointF(ImagePipeline.getInstance().getResult().unmapPoint(screenPoint));
    }

    public Bitmap getProcessedBitmap(ImagingSetting setting) {
        GradientProvider result = ImagePipeline.instance.getResult();
        if (result == null) {
            result = GradientProvider.DEFAULT_PROVIDER;
        }
        return result.getRampBitmap();
    }

    public Bitmap getFilteredBitmap(ImagingSetting setting, boolean applyGain) {
        GradientProvider result = ImagePipeline.instance.getResult();
        if (result == null) {
            result = GradientProvider.DEFAULT_PROVIDER;
        }
        return result.getFillBitmap();
    }

    public void setDebugMode(boolean flag) {

    }

    /**
     * The frame is rebuilt when the object passed is not the one the pipeline was last built from
     * (by any viewer), and after a release or reset. The check is by reference, so changing the
     * contents of the same image does not rebuild. currentSource is shared by all renderFrame
     * overloads, so switching between them forces a rebuild.
     */
    public Bitmap renderFrame(RawImage image) {
        if (currentSource != image) {
            currentSource = image;
            ImagePipeline.getInstance().buildFrameAt(image.imagingSetting, image.index);
            ImagePipeline.getInstance().buildFrame(image);
        }

        GradientProvider result = ImagePipeline.getInstance().getResult();
        // The size is pushed on every call, whether or not the frame was rebuilt, since another
        // viewer may have set its own size in between.
        result.setViewWidth(this.width);
        result.setScale(this.height);
        return result.getOverlay();
    }

    /**
     * The DepthProfile and BitmapSource overloads return the mask layer. RawImage returns the
     * overlay, and LinearProfile and ConvexImageWithSpacing return the highlight.
     */
    public Bitmap renderFrame(DepthProfile frame) {
        return renderFrame(frame, false);
    }

    public Bitmap renderFrame(DepthProfile frame, boolean renderFlag) {
        if (currentSource != frame) {
            currentSource = frame;
            ImagePipeline.getInstance().buildFrameAt(frame.imagingSetting, frame.index);
            ImagePipeline.getInstance().buildFrame(frame);
        }
        GradientProvider result = ImagePipeline.getInstance().getResult();
        result.setViewWidth(this.width);
        result.setScale(this.height);
        return result.getMask();
    }

    public Bitmap renderFrame(BitmapSource frame) {
        return renderFrame(frame, false);
    }

    public Bitmap renderFrame(BitmapSource frame, boolean renderFlag) {
        if (currentSource != frame) {
            currentSource = frame;
            ImagePipeline.getInstance().buildFrameAt(frame.imagingSetting, frame.index);
            ImagePipeline.getInstance().buildFrame(frame);
        }
        GradientProvider result = ImagePipeline.instance.getResult();
        result.setViewWidth(this.width);
        result.setScale(this.height);
        return result.getMask();
    }

    public Bitmap renderFrame(LinearProfile frame) {
        if (currentSource != frame) {
            currentSource = frame;
            ImagePipeline.getInstance().buildFrameAt(frame.imagingSetting, frame.index);
            ImagePipeline.getInstance().buildFrame(frame);
        }
        GradientProvider result = ImagePipeline.instance.getResult();
        result.setViewWidth(this.width);
        result.setScale(this.height);
        return result.getHighlight();
    }

    public Bitmap renderFrame(ConvexImageWithSpacing frame) {
        if (currentSource != frame) {
            currentSource = frame;
            ImagePipeline.getInstance().buildFrameAt(frame.imagingSetting, frame.index);
            ImagePipeline.getInstance().buildFrame(frame);
        }
        GradientProvider result = ImagePipeline.getInstance().getResult();
        result.setViewWidth(this.width);
        result.setScale(this.height);
        return result.getHighlight();
    }

    /**
     * Rebuilds the pipeline frame but leaves currentSource as it is. A later renderFrame of the
     * last rendered object therefore returns what configure built, without rebuilding.
     */
    public void configure(ImagingSetting imagingSetting, int value) {
        ImagePipeline.getInstance().buildFrameAt(imagingSetting, value);

        ImagePipeline.getInstance().getResult().setViewWidth(this.width);
        ImagePipeline.getInstance().getResult().setScale(this.height);
    }

    public PointF mapPoint(PointF point) {
        FloatPoint screenPoint = GeometryUtil.toPoint(point);
        ImagePipeline.getInstance().getResult().setViewWidth(this.width);
        ImagePipeline.getInstance().getResult().setScale(this.height);
        return GeometryUtil.toPointF(ImagePipeline.getInstance().getResult().mapPoint(screenPoint));
    }

    public PointF mapPointMode(PointF point, int i) {
        FloatPoint screenPoint = GeometryUtil.toPoint(point);
        ImagePipeline.getInstance().getResult().setViewWidth(this.width);
        ImagePipeline.getInstance().getResult().setScale(this.height);
        return GeometryUtil.toPointF(ImagePipeline.getInstance().getResult().mapPointScaled(screenPoint, i));
    }

    public PointF transformPointMode(PointF point, int i) {
        FloatPoint screenPoint = GeometryUtil.toPoint(point);
        ImagePipeline.getInstance().getResult().setViewWidth(this.width);
        ImagePipeline.getInstance().getResult().setScale(this.height);
        return GeometryUtil.toPointF(ImagePipeline.getInstance().getResult().unmapPointScaled(screenPoint, i));
    }
}
