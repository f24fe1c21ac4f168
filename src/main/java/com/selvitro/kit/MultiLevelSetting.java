package com.selvitro.kit;

/**
 * A setting that images at several steer levels: levelCount (at most 7) angles in levels.
 */
public class MultiLevelSetting extends ImagingSetting {
    public Levels settings = new Levels();

    public static class Levels {
        public int levelCount;
        public float[] levels = new float[7];
    }
}
