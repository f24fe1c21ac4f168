/*
 * Holds one probe imaging configuration parsed from a setting line: probe id, mode character and
 * channel, plus gain and zoom loaded from and saved back to PreferenceStore under probe-specific
 * keys. setGain and setZoom report each change to an optional static EventListener before
 * persisting it. A GainCurve holds per-index arrays from which curve values and attenuations are
 * derived. computeCurveParams picks lower and upper gain bounds from an index and whether the
 * curve counts as wideband. Most feature queries answer false here.
 */
package com.selvitro.kit;

public class ImagingSetting {
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final float SCALE = 100000.0f;
    public int gain;
    public int zoom;
    public ProbeInfo info;
    public GainCurve gainTable = new GainCurve();
    public ProbeTables tables = new ProbeTables();
    public String rawLine;
    public String probeId;
    public char modeChar;
    public int channel;
    public String displayName;
    public static EventListener eventLogger;
    /**
     * The static block sets this to true, so the range guards in getAdjustedCurve and
     * getCurveValue always pass and never throw AssertionError.
     */
    private static final boolean assertionsOff;

    static {
        assertionsOff = true;
    }

    public ImagingSetting() {
    }

    public static float computeAngle(float length) {
        // Returns 2·asin(length / 2 / 100000) in radians. For a length of 100000 that is
        // 2·asin(0.5), about 1.047, and lengths beyond 200000 in magnitude give NaN.
        return (float) (Math.asin(((length / 2.0d) / 100000.0f) / 1.0f) * 2.0d);
    }

    public void setDisplayName(String type) {
        int idx = rawLine.indexOf(" ");
        // Keeps the text after the id, the space, the mode character and the channel letter: for a
        // rawLine of "L7 BCfoo" the name is type followed by "foo". Needs rawLine, so it only
        // works on an instance built from a setting line.
        displayName = type + "" + rawLine.substring(idx + 3, rawLine.length());
    }

    public float getAdjustedCurve(int point) {
        if (assertionsOff || (point >= 0 && point < 4)) {
            return gainTable.getAttenuation(point);
        }
        throw new AssertionError();
    }

    public int getGain() {
        return this.gain;
    }

    public int getZoom() {
        return this.zoom;
    }

    public ProbeInfo getInfo() {
        return this.info;
    }

    public boolean isWideBand() {
        return gainTable.flag;
    }

    public boolean isSupported() {
        return false;
    }

    public String gainKey() {
        return probeId + "_GAIN";
    }

    public String zoomKey() {
        return probeId + "_ZOOM";
    }

    public int getMinIndex() {
        return gainTable.lowIndex;
    }

    public int getMaxIndex() {
        return gainTable.highIndex;
    }

    public String getProbeId() {
        return probeId;
    }

    public static void setEventLogger(EventListener logger) {
        eventLogger = logger;
    }

    public byte[] preprocess(byte[] stream) {
        return stream;
    }

    /**
     * Stores the value as given, since the 30..105 clamp is applied only when loading in the
     * constructor. The logger receives the value as a decimal string, and then it is saved under
     * gainKey(), e.g. "L7_GAIN".
     */
    public void setGain(int gain) {
        this.gain = gain;
        if (eventLogger != null) {
            eventLogger.onEvent(getProbeId(), "gain", this.gain + "");
        }
        PreferenceStore.getInstance(null).putInt(gainKey(), this.gain);
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        if (eventLogger != null) {
            eventLogger.onEvent(getProbeId(), "zoom", this.zoom + "");
        }
        PreferenceStore.getInstance(null).putInt(zoomKey(), this.zoom);
    }

    /**
     * Expects the id, a space, the mode character and the channel letter. A line with no space
     * makes indexOf return -1, and then substring(0, -1) throws.
     */
    public ImagingSetting(String settingLine) {
        rawLine = settingLine;
        int idx = settingLine.indexOf(" ");
        probeId = settingLine.substring(0, idx);
        modeChar = settingLine.charAt(idx + 1);
        channel = channelOf(settingLine.charAt(idx + 2));
        PreferenceStore ps = PreferenceStore.getInstance(null);
        // Defaults to INDEX_2 when nothing is stored, and stored values outside 0..3 are clamped
        // into that range.
        zoom = ps.getInt(zoomKey(), INDEX_2);
        if (zoom < 0) {
            zoom = INDEX_0;
        } else if (zoom > INDEX_3) {
            zoom = INDEX_3;
        }
        // Gain defaults to 80 and is clamped to 30..105, so a stored 120 loads as 105.
        gain = ps.getInt(gainKey(), 80);
        if (gain < 30) {
            gain = 30;
        } else if (gain > 105) {
            gain = 105;
        }
    }

    // Maps a letter starting at 'A' to its entry in the table below.
    public int channelOf(char letter) {
        int[] channels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 36, 40, 44, 48, 149, 153, 157, 161, 165};
        // For example, 'A' gives 1 and 'N' gives 36. Letters past 'V' or lowercase letters index
        // outside the array and throw.
        return channels[letter - 'A'];
    }

    public float getCurveValue(int point) {
        if (assertionsOff || (point >= 0 && point < 4)) {
            return gainTable.getScaledGain(point);
        }
        throw new AssertionError();
    }

    public boolean isDualMode() {
        return false;
    }

    public boolean isHarmonic() {
        return false;
    }

    public boolean isSteered() {
        return false;
    }

    public boolean isCompound() {
        return false;
    }

    public boolean isInverted() {
        return false;
    }

    public boolean isPulsed() {
        return false;
    }

    public boolean isDeepMode() {
        return false;
    }

    public boolean isLinear() {
        return false;
    }

    public boolean isCalibrated() {
        return false;
    }

    public boolean isTissue() {
        return false;
    }

    public boolean isDoppler() {
        return false;
    }

    public boolean isAudio() {
        return false;
    }

    public CurveParams computeCurveParams(int index, boolean allowDeepMode) {
        // Counts as wideband when the curve flag is set or, failing that, when sensitivity lies
        // strictly between 5 and 15.
        boolean wideband = false;
        if (!isWideBand()) {
            float depth = gainTable.sensitivity;
            if (depth > 5.0f && depth < 15.0f) {
                wideband = true;
            }
        } else {
            wideband = true;
        }
        float lowGain = 0.1f;
        float highGain = 0.6f;
        // Resulting (lower, upper) pairs: index 2 or 3 gives (1.0, 0.7) when wideband and (1.0,
        // 0.9) otherwise. Index 4 gives (0.1, 0.3) or (0.1, 0.6), and any other index gives (0.1,
        // 0.7) or (0.1, 0.6).
        switch (index) {
            case INDEX_2:
            case INDEX_3:
                lowGain = 1.0f;
                highGain = wideband ? 0.7f : 0.9f;
                break;
            case INDEX_4:
                highGain = wideband ? 0.3f : 0.6f;
                break;
            default:
                if (wideband) {
                    highGain = 0.7f;
                }
                // isDeepMode() is false here, so this override of both bounds applies only where
                // that query is overridden and the caller passes true.
                if (isDeepMode() && allowDeepMode) {
                    highGain = wideband ? 0.9f : 0.7f;
                    lowGain = wideband ? 0.2f : 0.1f;
                }
                break;
        }
        CurveParams curve = new CurveParams();
        curve.upperGain = highGain;
        curve.lowerGain = lowGain;
        // The mode is always 1 and enabled keeps its default false.
        curve.mode = 1;
        return curve;
    }

    public synchronized void onUpdate(String options) {
    }

    public void reset() {
    }

    public static class CurveParams {
        public float lowerGain;
        public float upperGain;
        public boolean enabled;
        public int mode;
    }

    public static class ProbeInfo {
        public String name;
        public String unit;
        public String serial;
        public String model;
        public int left;
        public int top;
        public int right;
        public int wifiMode;
    }

    /**
     * An inner class, so each instance belongs to an ImagingSetting. The step and divisor arrays
     * have INDEX_4 (four) entries, indexed 0..3.
     */
    public class GainCurve {
        /** Lines per frame, and bytes (samples) per line. */
        public int count;
        public int itemSize;
        public float sensitivity;
        public float scale;
        public int highIndex;
        public int lowIndex;
        public float offset;
        public float gainScale;
        public boolean flag;
        public int[] coarseSteps = new int[ImagingSetting.INDEX_4];
        public int[] fineSteps = new int[ImagingSetting.INDEX_4];
        public int[] curveLut = new int[256];
        public int[] divisors = new int[ImagingSetting.INDEX_4];

        public GainCurve() {
        }

        public float getScaledGain(int index) {
            // gainScale is a float, so a zero divisor yields Infinity, or NaN when gainScale is
            // also 0, instead of throwing.
            return gainScale / divisors[index];
        }

        public float getAttenuation(int index) {
            // Divides 780000 by the scaled gain, so a scaled gain of 1000 gives 780 and an
            // infinite one gives 0.
            return (float) (780000.0d / getScaledGain(index));
        }
    }

    public ImageSource createTask() {
        return null;
    }

    public GainCurve getGainTable(int ID) {
        return gainTable;
    }

    public void setInfo(ProbeInfo pInfo) {
        info = pInfo;
    }
}
