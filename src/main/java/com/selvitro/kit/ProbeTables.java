package com.selvitro.kit;

/**
 * Tables of the probe family: lines per frame, and the speed scale divisor for each probe type.
 */
public class ProbeTables {
    public static ProbeTables table = new ProbeTables();

    /** Lines (sectors of 512 samples) in one frame. */
    public int frameSize = 128;
    public int[] scaleDivisors = {1, 1, 1, 1};
}
