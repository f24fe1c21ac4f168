/*
 * Keeps up to four FrameProcessor models keyed by RegionParams.getKey, behind a process-wide
 * singleton guarded by a static ReentrantLock. Callers call getInstance, which locks, then use the
 * cache and finally call release. createDisplay chooses the current model, and createImage then
 * uses that same model to crop, transform or warp a frame's pixels into a new DscImage carrying
 * the model's geometry.
 */
package com.selvitro.kit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ModelCache {
    public static ModelCache instance = null;
    /**
     * One lock for every instance, so a reset followed by getInstance keeps the lock that holders
     * of the old instance release.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Keeps insertion order, and get does not reorder entries, so eviction drops the earliest
     * inserted key rather than the least recently used one.
     */
    private Map<String, FrameProcessor> cache = new LinkedHashMap<>();
    private final int maxCacheSize = 4;
    private FrameProcessor currentModel = null;
    private static final boolean assertionsOff = true;

    private ModelCache() {
    }

    /**
     * After reset, any further call on this same object that touches the cache throws
     * NullPointerException; callers need a new instance from getInstance.
     */
    public void reset() {
        instance = null;
        this.cache.clear();
        this.cache = null;
    }

    // Returns the shared instance with the lock held; callers must call release() afterwards.
    public static ModelCache getInstance() {
        // The lock is reentrant, so a holding thread may call getInstance again, but each call
        // needs its own release; release from a thread that holds no lock throws
        // IllegalMonitorStateException.
        lock.lock();
        if (instance == null) {
            instance = new ModelCache();
        }
        return instance;
    }

    public static void release() {
        lock.unlock();
    }

    public GradientProvider createDisplay(RegionParams regionParams, DetectionResult params) {
        DscImage image;
        FrameProcessor model = getOrCreateModel(regionParams, params);
        // currentModel persists between calls, and createImage depends on it.
        if (model != this.currentModel) {
            this.currentModel = model;
        }
        if (this.currentModel instanceof DscFrameProcessor) {
            DscFrameProcessor processor = (DscFrameProcessor) this.currentModel;
            // Only a DscFrameProcessor yields an image, and it has no pixel data.
            image = new DscImage("NONE_DSC", null, null, null, processor.width, processor.rows, processor.sliceCount, processor.pitch, processor.radius, processor.angleSpan, processor.index, processor.spacing);
        } else {
            image = null;
        }
        return image;
    }

    public FrameProcessor getOrCreateModel(RegionParams bp, DetectionResult params) {
        if (assertionsOff || bp != null) {
            String key = bp.getKey();
            FrameProcessor rm = this.cache.get(key);
            if (rm == null) {
                // A null params is replaced with new DetectionResult(0) only when a model is
                // created; for a cached model, null params simply skips onResult.
                FrameProcessor rm2 = ProcessorFactory.create(bp, params != null ? params : new DetectionResult(0));
                this.cache.put(key, rm2);
                // Evict the oldest entry once more than four models are cached
                if (this.cache.size() > 4) {
                    Iterator<String> iterator = this.cache.keySet().iterator();
                    // The first key is the oldest insertion; for example, with A, B, C and D
                    // cached, adding E drops A, and the new entry is never the one removed.
                    iterator.next();
                    iterator.remove();
                }
                return rm2;
            }
            if (params != null) {
                rm.onResult(params);
            }
            return rm;
        }
        throw new AssertionError();
    }

    /**
     * Needs currentModel set by createDisplay and of type DscFrameProcessor, or the casts below
     * fail.
     */
    public GradientProvider createImage(Placeholder ho) {
        byte[] mainPixels = null;
        byte[] altPixels = null;
        byte[] extraPixels = null;
        if (ho instanceof ImageFrame) {
            // The ImageFrame check is independent of the next one, so a frame can supply both main
            // and alt pixels; ConvexFrame takes precedence over SampleFrame.
            mainPixels = this.currentModel.crop(((ImageFrame) ho).rawData, ((ImageFrame) ho).width, ((ImageFrame) ho).height);
        }
        if (ho instanceof ConvexFrame) {
            altPixels = this.currentModel.transform(((ConvexFrame) ho).data2, ((ConvexFrame) ho).scale, ((ConvexFrame) ho).width2, ((ConvexFrame) ho).height2, ((ConvexFrame) ho).stride, ((ConvexFrame) ho).channels);
        } else if (ho instanceof SampleFrame) {
            extraPixels = this.currentModel.warp(((SampleFrame) ho).data2, ((SampleFrame) ho).scale, ((SampleFrame) ho).width2, ((SampleFrame) ho).height2, ((SampleFrame) ho).stride, ((SampleFrame) ho).channels);
        }
        // Buffers not filled above stay null, and the DscImage bitmap getters return null for
        // those.
        return new DscImage("NONE_DSC", mainPixels, altPixels, extraPixels, ((DscFrameProcessor) this.currentModel).width, ((DscFrameProcessor) this.currentModel).rows, ((DscFrameProcessor) this.currentModel).sliceCount, ((DscFrameProcessor) this.currentModel).pitch, ((DscFrameProcessor) this.currentModel).radius, ((DscFrameProcessor) this.currentModel).angleSpan, ((DscFrameProcessor) this.currentModel).index, ((DscFrameProcessor) this.currentModel).spacing);
    }
}
