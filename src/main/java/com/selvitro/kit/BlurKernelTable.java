/*
 * Precomputes 7x7 integer blur kernels for three modes, sixteen levels and sixteen angles, each a
 * rotated elliptical Gaussian whose two widths come from per-mode curves. getInstance builds the
 * single table once, and buildTables then, mode by mode, has initCurves fill xCurve, yCurve and
 * angles before buildKernel reads them for every level and angle. All kernels sit in one flat
 * array of 49 ints each, ordered by mode, level, angle.
 */
package com.selvitro.kit;

public class BlurKernelTable {
    private static BlurKernelTable instance;
    private int[] kernels;
    private int[] scales;
    private double[] xCurve;
    private double[] yCurve;
    private static final boolean assertionsOff = true;
    private double[] angles;
    private int maxValue;
    private int energy;
    public static final int MODE_LOW = 0;
    public static final int MODE_MID = 1;
    public static final int MODE_HIGH = 2;
    private final int kernelSize = 7;
    private final int angleSteps = 16;
    private final int levelCount = 16;

    /**
     * Synchronized, so concurrent first calls share one instance whose tables are built before it
     * is returned.
     */
    public static synchronized BlurKernelTable getInstance() {
        if (instance == null) {
            instance = new BlurKernelTable();
            instance.buildTables();
        }
        if (!assertionsOff) {
            if (!(instance != null)) {
                throw new AssertionError();
            }
        }
        return instance;
    }

    public BlurKernelTable() {
        this.xCurve = new double[16];
        this.yCurve = new double[16];
        this.angles = new double[16];
    }

    public int getKernelSize() {
        return 7;
    }

    /**
     * Returns the backing array itself, so writes through it change every later getKernel result.
     */
    public int[] getKernels() {
        return this.kernels;
    }

    public int[] getKernel(int level, int angle) {
        int[] result = new int[49];
        // Copies the 49 entries from ((level*16)+angle)*49: level 2, angle 5 starts at 37*49 =
        // 1813. Levels 0 to 15 fall in the mode 0 block, and higher levels run into the mode 1 and
        // 2 blocks.
        System.arraycopy(this.kernels, ((level * 16) + angle) * 7 * 7, result, 0, 49);
        return result;
    }

    // Builds 3 modes x 16 levels x 16 angles of 7x7 kernels.
    private void buildTables() {
        int i;
        if (this.kernels != null) {
            return;
        }
        // 37632 = 3 modes * 256 kernels * 49 entries, and scales holds one value per kernel
        // (3*256).
        this.kernels = new int[37632];
        this.scales = new int[768];
        initCurves(0);
        for (int level = 0; level < 16; level++) {
            for (int angle = 0; angle < 16; angle++) {
                buildKernel(level, angle, 0);
            }
        }
        initCurves(1);
        for (i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                buildKernel(i, j, 1);
            }
        }
        initCurves(2);
        for (i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                buildKernel(i, j, 2);
            }
        }
    }

    // Fills the curve with a logistic ramp, then rescales it to span [min, max].
    private void fillCurve(double[] curve, int count, double min, double max, double center, double sharpness) {
        // With the arguments initCurves passes (0, 1, centre 1, sharpness 0.5), x = i/15 maps to
        // 1/(exp(-2(x-1))+1), from about 0.119 at i=0 up to 0.5 at i=15, and the last pass
        // stretches that to exactly 0..1.
        double range = max - min;
        double step = range / (count - 1);
        curve[0] = min;
        curve[count - 1] = max;
        for (int i = 1; i < count - 1; i++) {
            curve[i] = min + (i * step);
        }
        for (int i = 0; i < count; i++) {
            curve[i] = min + (range / (Math.exp((-sharpness * 4.0d) * (curve[i] - center)) + 1.0d));
        }
        if (count > 0) {
            double src0 = curve[0];
            double src1 = curve[count - 1];
            for (int i = 0; i < count; i++) {
                curve[i] = (((curve[i] - src0) * range) / (src1 - src0)) + min;
            }
        }
    }

    private void initCurves(int mode) {
        fillCurve(this.xCurve, 16, 0.0d, 1.0d, 1.0d, 0.5d);
        fillCurve(this.yCurve, 16, 0.0d, 1.0d, 1.0d, 0.5d);
        double minBias = 5.0d;
        if (mode == 1) {
            minBias = 4.0d;
        } else if (mode == 2) {
            minBias = 3.0d;
        }
        // Mode 0 gives x widths from 5 to 15 and y widths from 5 down to 1, mode 1 gives 4..12 and
        // 4..1, and mode 2 gives 3..9 and 3..1.
        double maxBias = minBias * 3.0d;
        for (int i = 0; i < 16; i++) {
            this.xCurve[i] = (this.xCurve[i] * (maxBias - minBias)) + minBias;
            this.yCurve[i] = minBias - (this.yCurve[i] * (minBias - 1.0d));
        }
        for (int i = 0; i < 16; i++) {
            this.angles[i] = i * 11.25d;
        }
        this.maxValue = 127;
        this.energy = 4194304;
    }

    // Rotated anisotropic Gaussian, normalized to maxValue, with its normalization scale.
    private void buildKernel(int level, int angle, int mode) {
        // Each mode owns a block of 256 kernels, so the index gains 256 or 512 before being scaled
        // by 49.
        int index = (level * 16) + angle;
        if (mode == 1) {
            index += 256;
        } else if (mode == 2) {
            index += 512;
        }
        int baseOffset = index * 7 * 7;
        double xMajor = this.xCurve[level];
        double yMajor = this.yCurve[level];
        double alpha = this.angles[angle];
        double sigmaX2 = xMajor * xMajor;
        double sigmaY2 = yMajor * yMajor;
        double angleRad = (-Math.PI * alpha) / 180.0d;
        double[] values = new double[49];
        int idx = 0;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                // Rotates the offset from the centre cell (3,3) by -alpha degrees before each axis
                // is divided by its own squared width.
                double rx = (Math.cos(angleRad) * (i - 3)) + (Math.sin(angleRad) * (j - 3));
                double ry = ((-Math.sin(angleRad)) * (i - 3)) + (Math.cos(angleRad) * (j - 3));
                double value = ((rx * rx) / sigmaX2) + ((ry * ry) / sigmaY2);
                // The centre gives 0 and so 1.0, the peak. For mode 0, level 0, angle 0 (both
                // widths 5), a corner gives 9/25+9/25 = 0.72 and exp(-0.72π) ≈ 0.104, which scales
                // to 13.2 and is stored as 13.
                values[idx] = Math.exp(-Math.PI * value);
                idx++;
            }
        }
        double v0 = values[0];
        double minV = v0;
        double maxV = v0;
        for (int i = 1; i < 49; i++) {
            if (values[i] < minV) {
                minV = values[i];
            } else if (values[i] > maxV) {
                maxV = values[i];
            }
        }
        if (minV < 0.0d) {
            double neg = -minV;
            if (neg > maxV) {
                maxV = neg;
            }
        }
        for (int i = 0; i < 49; i++) {
            values[i] = (values[i] / maxV) * this.maxValue;
        }
        for (int i = 0; i < 49; i++) {
            this.kernels[baseOffset + i] = (int) values[i];
        }
        double total = 0.0d;
        for (int i = 0; i < 49; i++) {
            total += values[i];
        }
        // The sum uses the unrounded values, not the truncated ints, and the scale is energy
        // divided by that sum, rounded to the nearest int.
        int scale = (int) ((this.energy / total) + 0.5d);
        this.scales[index] = scale;
    }
}
