package com.selvitro.kit;

/**
 * The task of a probe in deep mode, with its image enhancement controls: focus level 0..3,
 * dynamic range 40..110, harmonic imaging, enhancement level 0..4 and eight enhancement values.
 */
public class EnhanceSession extends ImageSource {
    private int focusLevel;
    private int dynamicLevel = 40;
    private boolean harmonicEnabled;
    private int enhanceLevel;
    private final int[] enhanceValues = new int[8];

    public int getFocusLevel() {
        return focusLevel;
    }

    public void setFocusLevel(int level) {
        focusLevel = level;
    }

    public int getDynamicLevel() {
        return dynamicLevel;
    }

    public void setDynamicLevel(int level) {
        dynamicLevel = level;
    }

    public boolean isHarmonicEnabled() {
        return harmonicEnabled;
    }

    public void setHarmonicEnabled(boolean enabled) {
        harmonicEnabled = enabled;
    }

    public int getEnhanceLevel() {
        return enhanceLevel;
    }

    public void setEnhanceLevel(int level) {
        enhanceLevel = level;
    }

    public void setEnhanceValue(int value, int slot) {
        enhanceValues[slot] = value;
    }
}
