/*
 * Holds one loin measurement as a serializable value with plain getters and setters: loin start,
 * back fat and loin depth positions, plus a scale, an area text and a recorded area path. The
 * two-argument constructor runs measure on a raw image and copies the resulting positions into
 * itself. measure averages two rows of the raw data into one profile and smooths it. It then lists
 * the profile's turning points as Extremum entries and takes the strongest peak in a window after
 * the loin start as back fat. When depth search is on, it takes another peak further along as loin
 * depth. getUpperLength and getLowerLength turn differences between those positions into lengths
 * by multiplying them by scale.
 */
package com.selvitro.kit;

import com.mimero.smartkit.view.SmartFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoinMeasurement implements Serializable {

    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;

    public static final int STATE_LOIN_START = 1;
    public static final int STATE_LOIN_DEPTH = 2;
    public static final int STATE_MEASURE_3 = 3;
    public static final int STATE_MEASURE_4 = 4;
    public static final int STATE_MEASURE_5 = 5;
    public static final int STATE_MEASURE_6 = 6;

    private String loinArea;
    private RecordedPath areaPath;

    /**
     * backFact and loinDepth hold profile sample indices when measure computes them, and -100 when
     * it does not.
     */
    private float backFact;
    private float loinStart;
    private boolean measured;
    private int selectedLine;
    private boolean confirmed;
    private float scale;
    private int measureState;
    private float loinDepth;

    /**
     * Here scale stays 0 and areaPath stays null, so lengths come out 0 and addAreaPath fails
     * until reset or the measuring constructor sets them. measure reads this constructor's
     * loinStart of 2 as its offset before dividing it by the spacing.
     */
    public LoinMeasurement()
    {
        measured = false;
        loinArea = new String("--");
        selectedLine = -1;
        confirmed = false;
        loinStart = 2;
        backFact = 100;
        loinDepth = 200;
    }

    /**
     * Needs areaPath to be set by reset or by the measuring constructor, because the no-argument
     * constructor leaves it null.
     */
    public void addAreaPath(RecordedPath p)
    {
        areaPath.addPath(p);
    }

    public void setConfirmed(boolean b)
    {
        confirmed = b;
    }

    public void setLoinStart(float v)
    {
        loinStart = v;
    }

    public String getLoinArea()
    {
        return loinArea;
    }

    public float getLoinDepth()
    {
        return loinDepth;
    }

    public float getLoinStart()
    {
        return loinStart;
    }

    public int getMeasureState()
    {
        return measureState;
    }
    public float getScale()
    {
        return scale;
    }

    public int getSelectedLine()
    {
        return selectedLine;
    }

    /**
     * Back fat minus loin start, times scale, truncated toward zero to one decimal. For example,
     * backFact 34, loinStart 4 and scale 0.25 give 30 × 0.25 = 7.5, and a product of −1.27 would
     * become −1.2.
     */
    public float getUpperLength()
    {
        return ((int)((getBackFact() - getLoinStart()) * scale * 10) / 10.0f);
    }

    public float getLowerLength()
    {
        // Uses the same truncation as getUpperLength, applied to depth minus back fat. When both
        // hold the -100 placeholder the result is 0.
        return ((int)((getLoinDepth() - getBackFact()) * scale * 10) / 10.0f);
    }

    public boolean isMeasured()
    {
        return measured;
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    public void setMeasureState(int state)
    {
        measureState = state;
    }

    public void setSelectedLine(int v)
    {
        selectedLine = v;
    }

    public float getBackFact() {
        return backFact;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMeasured(boolean b)
    {
        measured = b;
    }

    public RecordedPath getAreaPath()
    {
        return areaPath;
    }

    public void setBackFact(float i) {
        this.backFact = i;
    }

    public void setLoinDepth(float d) {
        this.loinDepth = d;
    }

    public void setLoinArea(String loinArea) {
        this.loinArea = loinArea;
    }

    /**
     * Sets back fat and loin start to 0 and starts a new path. loinDepth, scale, confirmed,
     * measureState and loinArea keep their values.
     */
    public void reset() {
        backFact = 0;
        loinStart = 0;
        areaPath = new RecordedPath();
        measured = false;
        selectedLine = -1;
    }

    /**
     * One turning point of the smoothed profile. After the first entry, entries added with rising
     * true are local maxima and those with rising false are local minima. As an inner class, each
     * instance also keeps a reference to its enclosing measurement.
     */
    public class Extremum implements Serializable {
        public int index;
        public float value;
        public boolean rising;
    }

    /**
     * Returns a new object and leaves this one untouched. Unless the probe is an SF one (channel 14), only
     * states 3 and 4 analyse the image. Every other state returns placeholders: start 2, back fat
     * -100, depth -100.
     */
    public LoinMeasurement measure(RawImage rawImage, int state) {
        LoinMeasurement measurement = new LoinMeasurement();
        // lowIndex serves as the number of rows (depth) and highIndex as the row length
        // (raw_width), so rawData is read as rows of raw_width bytes.
        ImagingSetting.GainCurve gainTable = rawImage.imagingSetting.gainTable;
        int depth = gainTable.lowIndex;
        int raw_width = gainTable.highIndex;
        boolean flag = false;
        // For an SF probe (channel 14) the state is ignored, and depth is searched only when mode is
        // non-zero.
        if(SmartFragment.channelForSsid(rawImage.imagingSetting.rawLine) == 14) {
            if (rawImage.mode == 0) {
                flag = false;
            } else {
                flag = true;
            }
        }
        else{
            // State 3 measures back fat only, so flag stays false and depth is stored as -100.
            // State 4 also searches for loin depth.
            switch (state){
                case STATE_MEASURE_3:
                    break;
                case STATE_MEASURE_4:
                    flag = true;
                    break;
                case STATE_MEASURE_5:
                    measurement.setLoinStart(2);
                    measurement.setBackFact(-100);
                    measurement.setLoinDepth(-100);
                    return measurement;
                default:
                    measurement.setLoinStart(2);
                    measurement.setBackFact(-100);
                    measurement.setLoinDepth(-100);
                    return measurement;
            }
        }
        float[] one_line = new float[raw_width];
        int[] tmp = new int[raw_width];
        for (int i = 0; i < raw_width; i++) {
            // Averages rows depth/2 − 1 and depth/2, reading each byte as unsigned 0–255, so 200
            // and 101 give 150.5. This needs depth of at least 2.
            tmp[i] = rawImage.rawData[(depth / 2 - 1) * raw_width + i] & 0xFF;
            tmp[i] +=  rawImage.rawData[(depth / 2) * raw_width + i] & 0xFF;
            one_line[i] = ((float) tmp[i]) / 2.0f;
        }
        float[] one_line_new = new float[raw_width];
        for (int i = 0; i < raw_width; i++) {
            one_line_new[i] = one_line[i];
        }
        int n_width = 5;
        // Five-tap moving average over samples 2 to raw_width − 3, reading from the unsmoothed
        // copy. The two samples at each end keep their raw value. For example, 10, 20, 30, 40, 50
        // gives 30 at the middle.
        for (int i = 2; i < raw_width - 2; i++) {
            one_line_new[i] += one_line[i - 2];
            one_line_new[i] += one_line[i - 1];
            one_line_new[i] += one_line[i + 1];
            one_line_new[i] += one_line[i + 2];
            one_line_new[i] /= (float) n_width;
        }

        {
            List<Extremum> m = new ArrayList<Extremum>();

            { //mark extreme points
                // Seeds the list with index 0 and opens a candidate at index 1 that has the
                // opposite direction.
                Extremum curExr = new Extremum();
                if (one_line_new[0] > one_line_new[1]) {
                    curExr.rising = true;
                } else {
                    curExr.rising = false;
                }
                curExr.value = one_line_new[0];
                curExr.index = 0;
                m.add(curExr);
                curExr = new Extremum();
                curExr.rising = !m.get(0).rising;
                curExr.value = one_line_new[1];
                curExr.index = 1;

                // The candidate is extended while the profile keeps its direction and added to m
                // when the direction flips; equal values are skipped. For 1, 3, 5, 4, 2, 6, m gets
                // index 0, the peak at 2 (value 5) and the trough at 4 (value 2), while the
                // candidate still open at index 5 is not added.
                for (int i = 2; i < raw_width; i++)
                {
                    if (one_line_new[i] != curExr.value)
                    {
                    {
                        Extremum tmpExm = new Extremum();
                        if (one_line_new[i] < curExr.value) {
                            if (curExr.rising) {
                                m.add(curExr);
                                tmpExm.rising = !curExr.rising;
                                tmpExm.index = i;
                                tmpExm.value = one_line_new[i];
                                curExr = tmpExm;
                            } else {

                                curExr.value = one_line_new[i];
                                curExr.index = i;
                            }
                        } else {
                            if (curExr.rising) {
                                curExr.value = one_line_new[i];
                                curExr.index = i;
                            } else {
                                m.add(curExr);
                                tmpExm.rising = !curExr.rising;
                                tmpExm.index = i;
                                tmpExm.value = one_line_new[i];
                                curExr = tmpExm;
                            }
                        }
                    }
                    }
                }

                // In mode 2 the positions used below are capped at 395, while m was built over the
                // full row.
                if (rawImage.mode == 2) {
                    raw_width = 395;
                }

                int peak = 0;
                float max_value = 0;
                float value = measurement.loinStart;
                // Spacing per sample taken from the image viewer. The fixed offsets below (5, 20,
                // 25, 60) are divided by it to become sample counts.
                float spacing = OverlayBase.getInstance().imageViewer.getMaxScale();
                float loinStartPixels = value / spacing;
                int loin_start = (int) loinStartPixels;

                {
                    // The back-fat window covers the samples strictly between (2 + 5)/spacing and
                    // (2 + 25)/spacing. With spacing 0.5 that gives loinStartPixels 4, loin_start
                    // 14 and start 54, so indices 15–53 are searched. The clamps keep start within
                    // raw_width and not below loin_start.
                    int start = (int) ((value + 25.0) / spacing);
                    int end = (int) ((value + 5.0) / spacing);
                    if (end < raw_width) {
                        loin_start = end;
                    }
                    if (start >= raw_width)
                    {
                        start = raw_width;
                    }
                    if (start < loin_start) {
                        start = loin_start;
                    }
                    int lp_range = start - loin_start;
                    int lp = -1;
                    // Scans m from the end down to index 1 for the highest-valued peak inside the
                    // window. The scan stops early once that value exceeds depth.
                    for (int i = m.size() - 1; i > 0; i--) {
                        if (m.get(i).rising && (m.get(i).index > loin_start) && (m.get(i).index < (loin_start + lp_range))) {
                            if (m.get(i).value > max_value) {
                                max_value = m.get(i).value;
                                lp = i;
                            }
                            if (max_value > depth)
                                break;
                        }
                    }
                    // When no peak is found, the window's midpoint is used: (54 + 14) / 2 = 34 in
                    // the example above.
                    if (lp > 0) {
                        peak = m.get(lp).index;
                    } else {
                        if (start > loin_start) {
                            peak = (start + loin_start) / 2;


                        } else {
                            peak = (loin_start);
                        }
                    }
                    if (peak > raw_width)
                    {
                        peak = raw_width;
                    }
                }

                int loin_depth = -1;
                if(flag) {
                    {
                        // The loin-depth window runs from 20/spacing to 60/spacing samples past
                        // the back-fat peak, clamped to raw_width − 1. With peak 34 and spacing
                        // 0.5 that is 74 to 154, and the default midpoint is 74 + 40 = 114.
                        int lsd = (int) (peak + 20.0 / spacing);
                        int led = (int) (peak + 60.0 / spacing);
                        if (led >= raw_width) {
                            led = raw_width-1;
                        }
                        if (lsd >= raw_width) {
                            lsd = raw_width-1;
                        }
                        if (lsd > led) {
                            led = lsd;
                        }
                        max_value = 0;
                        int depthPeak = (int) (lsd + (led - lsd) / 2.0);
                        int lp = -1;
                        // The highest peak strictly inside (lsd, led) replaces the midpoint.
                        // Because the check is lp > 0, entry 0 is never taken.
                        for (int i = 0; i < m.size(); i++) {
                            if ((m.get(i).rising) && (m.get(i).index > lsd && m.get(i).index < led)) {
                                if (m.get(i).value > max_value) {
                                    max_value = m.get(i).value;
                                    lp = i;
                                }
                            }
                        }
                        if (lp > 0) {
                            depthPeak = m.get(lp).index;
                        }

                        // Values above 480 become 470, and a value below peak becomes peak + 1.
                        // The cap is applied again after that adjustment.
                        if (depthPeak > 480) {
                            depthPeak = 470;
                        }
                        if (depthPeak < peak) {
                            depthPeak = peak + 1;
                        }
                        if (depthPeak > 480) {
                            depthPeak = 470;
                        }
                        loin_depth = depthPeak;
                    }
                }

                // Positions are stored as sample indices: back fat is the peak index, and loin
                // start is the fractional loinStartPixels.
                measurement.setBackFact(peak);
                if(flag)
                {
                    measurement.setLoinDepth(loin_depth);
                }else {
                    measurement.setLoinDepth(-100);
                }
                measurement.setLoinStart(loinStartPixels);
                measurement.setMeasured(true);
                return measurement;
            }
        }
    }

    /**
     * Any state other than 3, 4 or 5 is passed on as 6, which yields placeholders unless the
     * probe is an SF one (channel 14).
     */
    public LoinMeasurement(RawImage rawImage, int state)
    {
        // scale comes from the named viewer, not from rawImage. loinArea stays "--" and areaPath
        // starts empty.
        measured = false;
        loinArea = new String("--");
        selectedLine = -1;
        confirmed = false;
        scale = ImageViewer.getInstance("GENERAL_VIEW_DSCOR_PHONE_PORTRAIT").getMaxScale();
        LoinMeasurement result;
        if (state == STATE_MEASURE_4) {
            result = measure(rawImage, STATE_MEASURE_4);
        } else if (state == STATE_MEASURE_3) {
            result = measure(rawImage, STATE_MEASURE_3);
        } else if (state == STATE_MEASURE_5) {
            result = measure(rawImage, STATE_MEASURE_5);
        } else {
            result = measure(rawImage, STATE_MEASURE_6);
        }
        areaPath = new RecordedPath();
        // Copies the computed positions and the measured flag from the temporary result.
        if (result != null) {
            loinStart = result.loinStart;
            backFact = result.backFact;
            loinDepth = result.loinDepth;
            measured = result.measured;
        } else {
            loinStart = result.loinStart;
            backFact = -100;
            loinDepth = -100;
            measured = result.measured;
        }
    }
}
