package com.selvitro.kit;

import java.util.Date;

/**
 * One frame from the probe: rawData holds lines of samples, one line after another (N lines of
 * 512 samples for a probe frame), with the setting it was taken under and the zoom index and gain
 * the probe reported for it.
 */
public class RawImage extends Placeholder implements ScanReport {
    public Date captureTime;
    public ImagingSetting imagingSetting;
    public byte[] rawData;
    /** The zoom (depth) index 0..3 the probe reported. */
    public int index;
    /** The gain 30..105 the probe reported. */
    public int gain;
    public int width;
    public int height;
    public int depth;
    public int mode;

    public boolean isRecordedSignal() {
        return false;
    }

    public boolean isDoppler() {
        return false;
    }

    public boolean isColorFlow() {
        return false;
    }

    public boolean isPowerFlow() {
        return false;
    }

    public boolean isEnhanced() {
        return false;
    }
}
