/*
 * Projects a strip of byte samples, indexed by column (angle) and row (radius), onto a fan-shaped
 * image of outputWidth by outputHeight pixels, with a RenderScript kernel doing the per-pixel
 * work. init supplies the context and kernel. configure then derives pixel size, fan center and
 * pixelsPerUnit, rebuilds the output bitmaps and allocations, and fills the untilted map through
 * ParamUploadTask. allocateMaps must follow configure, before any render with a nonzero tilt, to
 * build the four tilted maps. Each render call stores its window and tilt in fields, copies the
 * payload into an allocation, then starts an inner AsyncTask and blocks on get(); the task reads
 * those fields through the static accessors and drives the kernel into resultBitmap. The
 * coordinate conversions share the cached sine and cosine fields, so overlapping calls on one
 * instance would mix their state.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

public class FisheyeRenderer {
    /**
     * Gates every AssertionError check in this class; the static initializer sets it to true, so
     * those checks do not run.
     */
    private static final boolean assertionsDisabled;

    public static int[][] emptyTableA = new int[][]{};
    public static int[][] emptyTableB = new int[][]{};
    public static int[][] emptyTableC = new int[][]{};

    /**
     * Values accepted by the pass tasks' setMode, which also handles 3 explicitly and sends any
     * other value, including the 4 used by renderBasic and renderWithFlag, to its default.
     */
    public interface ModeConstants {
        static final int MODE_ZERO = 0;
        static final int MODE_ONE = 1;
        static final int MODE_TWO = 2;
    }

    /**
     * Run by renderRaw, which waits on it: the kernel copies the untilted map into outputAlloc,
     * and copyTo then moves those pixels into outputBitmap.
     */
    public class CopyBitmapTask extends AsyncTask<Integer, Integer, Integer> {
        private CopyBitmapTask() { super(); }

        @Override
        public Integer doInBackground(Integer... integerArray) {
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .copyRgba(FisheyeRenderer.this.mapZero.getAllocation(),
                            FisheyeRenderer.this.outputAlloc);
            FisheyeRenderer.this.outputAlloc.copyTo(FisheyeRenderer.this.outputBitmap);
            return 0;
        }
    }

    public class ParamBlock {
        public int valueA;
        public int valueB;
        public int valueC;
        public int valueD;
        public int valueE;
        public int valueF;
        public int valueG;
        public int valueH;
        public int valueI;
        public int valueJ;
        public int valueK;
        public int valueL;
        public int valueM;

        public ParamBlock() {
            valueA = 0; valueB = 0; valueC = 0; valueD = 0; valueE = 0;
            valueF = 0; valueG = 0; valueH = 0; valueI = 0; valueJ = 0;
            valueK = 0; valueL = 0; valueM = 0;
        }

    }

    /**
     * Output-pixel coordinates with the fan center already added; polarToPoint produces them and
     * pointToPolar consumes them.
     */
    public static class PointXY {
        public double pointX;
        public double pointY;

        public PointXY() {
            pointX = 0.0;
            pointY = 0.0;
        }

    }

    /**
     * angle holds an input column index from 0 to inputWidth - 1, possibly fractional, and radius
     * a distance that pixelsPerUnit scales into lens units; neither is in pixels or radians.
     */
    public static class PolarPoint {
        public double angle;
        public double radius;

        public PolarPoint() {
            angle = 0.0;
            radius = 0.0;
        }

    }

    /**
     * Renders the current window through the signed-byte (I8) allocations set up by
     * renderFlaggedPass; only stepX from setMode reaches the kernel.
     */
    public class PassTaskR extends AsyncTask<Integer, Integer, Integer> {
        private int stepX;
        private int stepY;

        private PassTaskR() {
            super();
            this.stepX = 2;
            this.stepY = 2;
        }

        /**
         * Mode 0 gives steps (0,1), 1 gives (1,1), 2 gives (1,2), 3 gives (2,1), and anything else
         * gives (2,2), so mode 4 from renderWithFlag yields a stepX of 2.
         */
        public void setMode(int modeIndex) {
            switch (modeIndex) {
                case ModeConstants.MODE_ZERO:
                    this.stepX = 0;
                    this.stepY = 1;
                    break;
                case ModeConstants.MODE_ONE:
                    this.stepX = 1;
                    this.stepY = 1;
                    break;
                case ModeConstants.MODE_TWO:
                    this.stepX = 1;
                    this.stepY = 2;
                    break;
                case 3:
                    this.stepX = 2;
                    this.stepY = 1;
                    break;
                default:
                    this.stepX = 2;
                    this.stepY = 2;
                    break;
            }
        }

        /**
         * The steps run in a fixed order: kernel prepare, bounding box of the window in output
         * pixels, kernel configure, in-place lookup on tempB, mapping into tempA with the map for
         * the current tilt, the stepped pass over the box, and finally the conversion into
         * resultAlloc.
         */
        @Override
        public Integer doInBackground(Integer... voids) {
            FisheyeRenderer.getScript(FisheyeRenderer.this).prepare();
            // Corners of the source window in polar form
            FisheyeRenderer.PolarPoint p0 = new FisheyeRenderer.PolarPoint();
            // Radii offsetX and offsetY bound the window in depth, and columns startY and endY
            // bound it across, so p0 to p3 are its corners. p4 sits on the offsetY arc at column
            // inputWidth / 2, which is integer division: for 100 columns it is 50, half a column
            // past the exact middle of 49.5.
            p0.radius = FisheyeRenderer.getOffsetX(FisheyeRenderer.this);
            p0.angle = FisheyeRenderer.getEndY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p1 = new FisheyeRenderer.PolarPoint();
            p1.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p1.angle = FisheyeRenderer.getStartY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p2 = new FisheyeRenderer.PolarPoint();
            p2.radius = FisheyeRenderer.getOffsetX(FisheyeRenderer.this);
            p2.angle = FisheyeRenderer.getStartY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p3 = new FisheyeRenderer.PolarPoint();
            p3.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p3.angle = FisheyeRenderer.getEndY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p4 = new FisheyeRenderer.PolarPoint();
            p4.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p4.angle = FisheyeRenderer.this.inputWidth / 2;

            // For lenses below the flat threshold, each call also resets the passed point's radius
            // to 0. The tilt cache in polarToPointRotated refreshes its sine and cosine at most
            // once across these five calls.
            FisheyeRenderer.PointXY q0 = FisheyeRenderer.this.polarToPointRotated(p0,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q1 = FisheyeRenderer.this.polarToPointRotated(p1,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q2 = FisheyeRenderer.this.polarToPointRotated(p2,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q3 = FisheyeRenderer.this.polarToPointRotated(p3,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q4 = FisheyeRenderer.this.polarToPointRotated(p4,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));

            // minX and maxX come from the start-column and end-column corners, and minY and maxY
            // from the offsetX and offsetY corners. This matches how polarToPoint lays points out
            // before any tilt, where x grows with the column and y with the radius for either sign
            // of lensRadius.
            double minX = q2.pointX < q1.pointX ? q2.pointX : q1.pointX;
            double maxX = q0.pointX > q3.pointX ? q0.pointX : q3.pointX;
            double minY = q2.pointY < q0.pointY ? q2.pointY : q0.pointY;
            double maxY = q1.pointY > q3.pointY ? q1.pointY : q3.pointY;

            // The window spans the center column, so the far arc bulges beyond its corners
            if (FisheyeRenderer.getStartY(FisheyeRenderer.this) <= FisheyeRenderer.this.inputWidth / 2
                    && FisheyeRenderer.getEndY(FisheyeRenderer.this) >= FisheyeRenderer.this.inputWidth / 2) {
                // maxY only ever grows here; q4 replaces it when q4 lies lower than both far
                // corners.
                if (!(maxY > q4.pointY)) maxY = q4.pointY;
            }

            // Adding 0.9999999 before truncating rounds the low edges up to whole pixels, so 3.2
            // becomes 4 while 3.0 stays 3. The high edges are plain truncations, so the box keeps
            // only pixels inside the computed extent.
            int leftBound = (int) (minX + 0.9999999);
            int rightBound = (int) maxX;
            int topBound = (int) (minY + 0.9999999);
            int bottomBound = (int) maxY;

            // Clamping to the range 1 to size - 2 leaves a one-pixel margin on every side; for an
            // 800-wide output the right bound is at most 798.
            if (leftBound < 1) leftBound = 1;
            if (topBound < 1) topBound = 1;
            if (rightBound > FisheyeRenderer.this.outputWidth - 1 - 1)
                rightBound = FisheyeRenderer.this.outputWidth - 1 - 1;
            if (bottomBound > FisheyeRenderer.this.outputHeight - 1 - 1)
                bottomBound = FisheyeRenderer.this.outputHeight - 1 - 1;

            // The kernel receives the same window and tilt that shaped the box, plus inputHeight,
            // ahead of the lookup and mapping steps that follow.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .configure(FisheyeRenderer.getOffsetX(FisheyeRenderer.this),
                            FisheyeRenderer.getOffsetY(FisheyeRenderer.this),
                            FisheyeRenderer.getStartY(FisheyeRenderer.this),
                            FisheyeRenderer.getEndY(FisheyeRenderer.this),
                            (float) FisheyeRenderer.getTilt(FisheyeRenderer.this),
                            FisheyeRenderer.this.inputHeight);

            // tempB is both source and destination, so the lookup runs in place.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyLookup(FisheyeRenderer.this.tempB, FisheyeRenderer.this.tempB);

            // Apply appropriate mapping based on tilt
            if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == 0) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapRgba(FisheyeRenderer.this.mapZero.getAllocation(),
                                FisheyeRenderer.this.tempA);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == -7) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapRgba(FisheyeRenderer.this.mapNeg7.getAllocation(),
                                FisheyeRenderer.this.tempA);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) < 0) {
                // Any negative tilt other than -7, such as -3 or -20, uses the map that
                // allocateMaps built for -12.
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapRgba(FisheyeRenderer.this.mapNeg12.getAllocation(),
                                FisheyeRenderer.this.tempA);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == 7) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapRgba(FisheyeRenderer.this.map7.getAllocation(),
                                FisheyeRenderer.this.tempA);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) > 0) {
                // Likewise, any positive tilt other than 7 uses the map built for 12; none of the
                // tilted maps exist until allocateMaps has run.
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapRgba(FisheyeRenderer.this.map12.getAllocation(),
                                FisheyeRenderer.this.tempA);
            }

            // Final step
            int left = leftBound < 1 ? 1 : leftBound;
            int top = topBound < 1 ? 1 : topBound;
            int right = rightBound > FisheyeRenderer.this.outputWidth - 1 - 1
                    ? FisheyeRenderer.this.outputWidth - 1 - 1 : rightBound;
            int bottom = bottomBound > FisheyeRenderer.this.outputHeight - 1 - 1
                    ? FisheyeRenderer.this.outputHeight - 1 - 1 : bottomBound;

            // The step comes from stepX, set by setMode; the last argument is the constant 1.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .runStepR(left, right, top, bottom, this.stepX, 1);
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .forEachDepthOutput(FisheyeRenderer.this.tempB, FisheyeRenderer.this.resultAlloc);
            // resultAlloc was created from resultBitmap in configure, so this copy refreshes the
            // bitmap that the render method returns.
            FisheyeRenderer.this.resultAlloc.copyTo(FisheyeRenderer.this.resultBitmap);

            return 0;
        }
    }

    /**
     * Uses the same geometry as PassTaskR, but feeds the unsigned-byte (U8) allocations prepared
     * by renderPass into the kernel's U8 entry points, and makes no prepare() call first.
     */
    public class PassTaskS extends AsyncTask<Integer, Integer, Integer> {
        private int stepX;
        private int stepY;

        private PassTaskS() {
            super();
            this.stepX = 2;
            this.stepY = 2;
        }

        /**
         * Uses the same mode-to-step table as PassTaskR.setMode.
         */
        public void setMode(int modeIndex) {
            switch (modeIndex) {
                case ModeConstants.MODE_ZERO:
                    this.stepX = 0;
                    this.stepY = 1;
                    break;
                case ModeConstants.MODE_ONE:
                    this.stepX = 1;
                    this.stepY = 1;
                    break;
                case ModeConstants.MODE_TWO:
                    this.stepX = 1;
                    this.stepY = 2;
                    break;
                case 3:
                    this.stepX = 2;
                    this.stepY = 1;
                    break;
                default:
                    this.stepX = 2;
                    this.stepY = 2;
                    break;
            }
        }

        @Override
        public Integer doInBackground(Integer... voids) {
            // This task mirrors PassTaskR but uses the U8 allocations and script calls
            FisheyeRenderer.PolarPoint p0 = new FisheyeRenderer.PolarPoint();
            p0.radius = FisheyeRenderer.getOffsetX(FisheyeRenderer.this);
            p0.angle = FisheyeRenderer.getEndY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p1 = new FisheyeRenderer.PolarPoint();
            p1.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p1.angle = FisheyeRenderer.getStartY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p2 = new FisheyeRenderer.PolarPoint();
            p2.radius = FisheyeRenderer.getOffsetX(FisheyeRenderer.this);
            p2.angle = FisheyeRenderer.getStartY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p3 = new FisheyeRenderer.PolarPoint();
            p3.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p3.angle = FisheyeRenderer.getEndY(FisheyeRenderer.this);

            FisheyeRenderer.PolarPoint p4 = new FisheyeRenderer.PolarPoint();
            p4.radius = FisheyeRenderer.getOffsetY(FisheyeRenderer.this);
            p4.angle = FisheyeRenderer.this.inputWidth / 2;

            FisheyeRenderer.PointXY q0 = FisheyeRenderer.this.polarToPointRotated(p0,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q1 = FisheyeRenderer.this.polarToPointRotated(p1,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q2 = FisheyeRenderer.this.polarToPointRotated(p2,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q3 = FisheyeRenderer.this.polarToPointRotated(p3,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));
            FisheyeRenderer.PointXY q4 = FisheyeRenderer.this.polarToPointRotated(p4,
                    FisheyeRenderer.getTilt(FisheyeRenderer.this));

            double minX = q2.pointX < q1.pointX ? q2.pointX : q1.pointX;
            double maxX = q0.pointX > q3.pointX ? q0.pointX : q3.pointX;
            double minY = q2.pointY < q0.pointY ? q2.pointY : q0.pointY;
            double maxY = q1.pointY > q3.pointY ? q1.pointY : q3.pointY;

            if (FisheyeRenderer.getStartY(FisheyeRenderer.this) <= FisheyeRenderer.this.inputWidth / 2
                    && FisheyeRenderer.getEndY(FisheyeRenderer.this) >= FisheyeRenderer.this.inputWidth / 2) {
                if (!(maxY > q4.pointY)) maxY = q4.pointY;
            }

            int leftBound = (int) (minX + 0.9999999);
            int rightBound = (int) maxX;
            int topBound = (int) (minY + 0.9999999);
            int bottomBound = (int) maxY;

            if (leftBound < 1) leftBound = 1;
            if (topBound < 1) topBound = 1;
            if (rightBound > FisheyeRenderer.this.outputWidth - 1 - 1)
                rightBound = FisheyeRenderer.this.outputWidth - 1 - 1;
            if (bottomBound > FisheyeRenderer.this.outputHeight - 1 - 1)
                bottomBound = FisheyeRenderer.this.outputHeight - 1 - 1;

            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .configure(FisheyeRenderer.getOffsetX(FisheyeRenderer.this),
                            FisheyeRenderer.getOffsetY(FisheyeRenderer.this),
                            FisheyeRenderer.getStartY(FisheyeRenderer.this),
                            FisheyeRenderer.getEndY(FisheyeRenderer.this),
                            (float) FisheyeRenderer.getTilt(FisheyeRenderer.this),
                            FisheyeRenderer.this.inputHeight);

            // The lookup runs in place on tempU8B.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyLookupU8(FisheyeRenderer.this.tempU8B, FisheyeRenderer.this.tempU8B);

            // map based on tilt
            if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == 0) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapU8(FisheyeRenderer.this.mapZero.getAllocation(),
                                FisheyeRenderer.this.tempU8A);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == -7) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapU8(FisheyeRenderer.this.mapNeg7.getAllocation(),
                                FisheyeRenderer.this.tempU8A);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) < 0) {
                // As in PassTaskR, negative tilts other than -7 fall back to the -12 map, and
                // positive tilts other than 7 to the 12 map.
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapU8(FisheyeRenderer.this.mapNeg12.getAllocation(),
                                FisheyeRenderer.this.tempU8A);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) == 7) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapU8(FisheyeRenderer.this.map7.getAllocation(),
                                FisheyeRenderer.this.tempU8A);
            } else if (FisheyeRenderer.getTilt(FisheyeRenderer.this) > 0) {
                FisheyeRenderer.getScript(FisheyeRenderer.this)
                        .mapU8(FisheyeRenderer.this.map12.getAllocation(),
                                FisheyeRenderer.this.tempU8A);
            }

            int left = leftBound < 1 ? 1 : leftBound;
            int top = topBound < 1 ? 1 : topBound;
            int right = rightBound > FisheyeRenderer.this.outputWidth - 1 - 1
                    ? FisheyeRenderer.this.outputWidth - 1 - 1 : rightBound;
            int bottom = bottomBound > FisheyeRenderer.this.outputHeight - 1 - 1
                    ? FisheyeRenderer.this.outputHeight - 1 - 1 : bottomBound;

            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .runStepS(left, right, top, bottom, this.stepX, 1);
            // Writes into the same resultAlloc and resultBitmap that PassTaskR fills, so the two
            // render paths overwrite each other's returned bitmap.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .forEachU8Output(FisheyeRenderer.this.tempU8B, FisheyeRenderer.this.resultAlloc);
            FisheyeRenderer.this.resultAlloc.copyTo(FisheyeRenderer.this.resultBitmap);

            return 0;
        }
    }

    /**
     * Run by allocateMaps once the four maps exist. The pass tasks match the -7 and 7 maps
     * exactly, while the -12 and 12 maps also serve every other negative or positive tilt.
     */
    public class ModeSwitchTask extends AsyncTask<Integer, Integer, Integer> {
        private ModeSwitchTask() { super(); }

        @Override
        public Integer doInBackground(Integer... integerArray) {
            // For each supported tilt, set it on the script and build its map in place
            FisheyeRenderer.getScript(FisheyeRenderer.this).setMode(-7);
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyTable(FisheyeRenderer.this.mapNeg7.getAllocation(),
                            FisheyeRenderer.this.mapNeg7.getAllocation());
            FisheyeRenderer.getScript(FisheyeRenderer.this).setMode(7);
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyTable(FisheyeRenderer.this.map7.getAllocation(),
                            FisheyeRenderer.this.map7.getAllocation());
            FisheyeRenderer.getScript(FisheyeRenderer.this).setMode(-12);
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyTable(FisheyeRenderer.this.mapNeg12.getAllocation(),
                            FisheyeRenderer.this.mapNeg12.getAllocation());
            FisheyeRenderer.getScript(FisheyeRenderer.this).setMode(12);
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyTable(FisheyeRenderer.this.map12.getAllocation(),
                            FisheyeRenderer.this.map12.getAllocation());
            return 0;
        }
    }

    /**
     * Runs at the end of configure, after pixelSize, pixelsPerUnit and center are final, so the
     * kernel gets the finished geometry before applyParams fills mapZero.
     */
    public class ParamUploadTask extends AsyncTask<Integer, Integer, Integer> {
        private ParamUploadTask() { super(); }

        @Override
        public Integer doInBackground(Integer... integerArray) {
            // Pass scalar parameters to script and build the untilted map
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .uploadParams((long) FisheyeRenderer.this.inputWidth,
                            (long) FisheyeRenderer.this.inputHeight,
                            (float) FisheyeRenderer.this.lensRadius,
                            (float) FisheyeRenderer.this.fieldOfView,
                            (float) FisheyeRenderer.this.pixelSize,
                            (float) FisheyeRenderer.this.pixelsPerUnit,
                            (float) FisheyeRenderer.this.center.pointX,
                            (float) FisheyeRenderer.this.center.pointY);
            // mapZero serves as both source and destination; configure recreated it just before
            // starting this task.
            FisheyeRenderer.getScript(FisheyeRenderer.this)
                    .applyParams(FisheyeRenderer.this.mapZero.getAllocation(),
                            FisheyeRenderer.this.mapZero.getAllocation());
            return 0;
        }
    }

    /**
     * The untilted map, recreated by each configure and filled by ParamUploadTask; it is used when
     * the tilt is 0 and by renderRaw.
     */
    public SizedAllocation mapZero;
    /**
     * The tilted maps are created and filled only by allocateMaps, at the output size current when
     * it ran.
     */
    public SizedAllocation mapNeg7;
    public SizedAllocation map7;
    public SizedAllocation mapNeg12;
    public SizedAllocation map12;
    /**
     * Each bitmap has an allocation made from it: outputAlloc for outputBitmap and resultAlloc for
     * resultBitmap. configure replaces the four together only when the size changes, so later
     * renders overwrite bitmaps that earlier calls returned.
     */
    public Bitmap outputBitmap;
    public Bitmap resultBitmap;
    /**
     * Holds inputWidth * inputHeight unsigned bytes for renderRaw and is recreated by every
     * configure.
     */
    public Allocation inputAlloc;
    /**
     * Holds 256 unsigned 32-bit entries copied from the lut array passed to configure.
     */
    public Allocation lutAlloc;
    public Allocation outputAlloc;
    public Allocation resultAlloc;
    private ColorKernel script;
    private RenderScript renderScript;
    private PassTaskR passTaskR;
    private PassTaskS passTaskS;
    private ParamUploadTask paramTask;
    private CopyBitmapTask copyTask;
    /**
     * The last tilt seen by polarToPointRotated, with its sine and cosine, so repeated calls with
     * the same tilt skip the trigonometry.
     */
    private int cachedRotation;
    private double cachedSin;
    private double cachedCos;
    /**
     * A separate cache for pointToPolarRotated, which also keeps the tangent for the shear case;
     * alternating the two conversions therefore leaves both caches valid.
     */
    private int cachedRotationB;
    private double cachedSinB;
    private double cachedCosB;
    private double cachedTan;
    /**
     * The current render window: offsetX and offsetY are radii, startY and endY are column
     * indices, and tilt is in degrees. Each render call sets them and the pass tasks read them.
     */
    private int offsetX;
    private int offsetY;
    private int startY;
    private int endY;
    private int tilt;
    private boolean flipped;
    public double lensRadius;
    public double fieldOfView;
    public double zoom;
    public int inputWidth;
    public int inputHeight;
    public int outputWidth;
    public int outputHeight;
    /**
     * The largest radius the output must hold; configure sizes pixelSize so that this radius
     * reaches the last row.
     */
    public int border;
    public int bytesPerPixel;
    /**
     * Lens units per output pixel.
     */
    public double pixelSize;
    public double pixelsPerUnit;
    public int[] indexBuffer;
    /**
     * The fan center in output pixels; its y is negative, above row 0, when lensRadius is positive
     * and fieldOfView is below pi.
     */
    public PointXY center;
    /**
     * The U8 render buffers stay null until the first renderPass after a configure, which then
     * creates all three.
     */
    public Allocation rawInputU8;
    public Allocation tempU8A;
    public Allocation tempU8B;
    /**
     * The I8 buffers, recreated by every renderFlaggedPass.
     */
    public Allocation rawInput;
    public Allocation tempA;
    public Allocation tempB;

    static {
        assertionsDisabled = true;
    }

    /**
     * Seeds both trig caches with the values for tilt 0, matching their cached tilt of 0; the
     * geometry stays zero until configure runs.
     */
    public FisheyeRenderer() {
        this.paramTask = null;
        this.copyTask = null;
        this.center = new PointXY();
        this.cachedRotation = 0;
        this.cachedSin = Math.sin(0.0);
        this.cachedCos = Math.cos(0.0);
        this.cachedRotationB = 0;
        this.cachedSinB = Math.sin(0.0);
        this.cachedCosB = Math.cos(0.0);
        this.cachedTan = Math.tan(0.0);
        this.passTaskR = null;
        this.flipped = false;
        this.passTaskS = null;
        this.lensRadius = 0.0;
        this.fieldOfView = 0.0;
        this.zoom = 0.0;
        this.inputWidth = 0;
        this.inputHeight = 0;
        this.outputWidth = 0;
        this.outputHeight = 0;
        this.border = 0;
        this.bytesPerPixel = 0;
        this.indexBuffer = null;
    }

    // Accessors used by the background tasks
    public static ColorKernel getScript(FisheyeRenderer renderer) {
        return renderer.script;
    }

    public static int getOffsetX(FisheyeRenderer renderer) {
        return renderer.offsetX;
    }

    public static int getEndY(FisheyeRenderer renderer) {
        return renderer.endY;
    }

    public static int getOffsetY(FisheyeRenderer renderer) {
        return renderer.offsetY;
    }

    public static int getStartY(FisheyeRenderer renderer) {
        return renderer.startY;
    }

    public static int getTilt(FisheyeRenderer renderer) {
        return renderer.tilt;
    }

    /**
     * Must run before configure, which uses both the context and the kernel.
     */
    public void init(RenderScript renderScript, ColorKernel script) {
        this.renderScript = renderScript;
        this.script = script;
    }

    public int getOutputHeight() {
        return this.outputHeight;
    }

    public double getPixelsPerUnit() {
        return this.pixelsPerUnit;
    }

    public int getOutputWidth() {
        return this.outputWidth;
    }

    /**
     * Relies on outputWidth and outputHeight from configure, so it belongs after each configure
     * that changes the size. It waits for ModeSwitchTask, prints any exception, and returns true
     * in every case.
     */
    public boolean allocateMaps() {
        // Creates the tilted maps and fills them on a background thread, waiting for completion
        try {
            this.mapNeg7 = SizedAllocation.create(this.renderScript, this.outputWidth, this.outputHeight);
            this.map7 = SizedAllocation.create(this.renderScript, this.outputWidth, this.outputHeight);
            this.mapNeg12 = SizedAllocation.create(this.renderScript, this.outputWidth, this.outputHeight);
            this.map12 = SizedAllocation.create(this.renderScript, this.outputWidth, this.outputHeight);

            AsyncTask<Integer, Integer, Integer> task = new ModeSwitchTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Renders through the I8 path with mode 4, which setMode turns into a step of 2.
     */
    public Bitmap renderWithFlag(byte[] payload, int offX, int offY, int startYm, int endY, int tltMode, boolean flip) {
        return this.renderFlaggedPass(payload, offX, offY, startYm, endY, tltMode, 4, flip);
    }

    /**
     * Renders through the U8 path with mode 4, which gives a step of 2.
     */
    public Bitmap renderBasic(byte[] raw, int x1, int y1, int x2s, int x2e, int tmode) {
        return this.renderPass(raw, x1, y1, x2s, x2e, tmode, 4);
    }

    /**
     * For example, a chord of 100000 gives asin(0.5) = pi/6, so fieldOfView becomes pi/3; a chord
     * above 200000 makes asin return NaN. angle is passed on as the zoom, and the fixed lens
     * radius of 100000 sends both rotated conversions into their shear branches.
     */
    public boolean configureFromAngle(double chord, double angle, int inW, int inH, int onW, int onH, int border, int[] lut, int mode) {
        // Derives the field of view from a chord on a circle of radius 100000
        double arcsin = Math.asin(chord / 2.0 / 100000.0);
        return this.configure(100000.0, arcsin * 2.0, angle, inW, inH, onW, onH, border, lut, mode);
    }

    /**
     * Returns the live center object, so changes made through it alter every later conversion.
     */
    public PointXY getCenter() {
        return this.center;
    }

    /**
     * Stores the geometry, derives pixelsPerUnit, pixelSize and center, then rebuilds the
     * allocations and mapZero. Any exception in that last part is caught, and the method returns
     * true either way.
     */
    public boolean configure(double lensRad, double fov, double z, int inWid, int inHei, int onWid, int onHei, int border, int[] lut, int mode) {
        if (!assertionsDisabled) {
            if (!(fov > 0.0)) throw new AssertionError();
            if (!(z > 0.0)) throw new AssertionError();
            if (!(inWid > 0)) throw new AssertionError();
            if (!(inHei > 0)) throw new AssertionError();
            if (!(onWid > 0)) throw new AssertionError();
            if (!(onWid % 2 == 0)) throw new AssertionError();
            if (!(onHei > 0)) throw new AssertionError();
            if (!(border > 0)) throw new AssertionError();
            if (!(border <= inHei)) throw new AssertionError();
        }

        this.lensRadius = lensRad;
        this.fieldOfView = fov;
        this.zoom = z;
        this.inputWidth = inWid;
        this.inputHeight = inHei;
        this.outputWidth = onWid;
        this.outputHeight = onHei;
        this.border = border;
        this.script.setWidth(onWid);
        this.script.setHeight(this.outputHeight);
        this.bytesPerPixel = 4;
        // This scales a radius into the units of lensRadius; a zoom of 1000 gives 780.
        this.pixelsPerUnit = 780000.0 / this.zoom;

        // numerator1 is the sag of the arc across the full field, and sizeA is the depth of radius
        // border. Dividing their sum by outputHeight puts radius border at the middle column
        // exactly on row outputHeight. Example: lensRadius 100000, fieldOfView pi/3, border 10 and
        // zoom 1000 give a sag of 13397 and a sizeA of 7800, and 21197 over 500 rows gives a
        // pixelSize of about 42.4.
        double numerator1 = this.lensRadius * (1.0 - Math.cos(this.fieldOfView / 2.0));
        double sizeA = this.pixelsPerUnit * this.border;

        double toUse;
        if (this.lensRadius < 0.0) {
            // With a negative radius the far edge is lowest at the outer columns, so the sag is
            // taken on the arc of radius -lensRadius - sizeA instead.
            toUse = ((-this.lensRadius - sizeA) * (1.0 - Math.cos(this.fieldOfView / 2.0)) + sizeA) / this.outputHeight;
        } else {
            toUse = (numerator1 + sizeA) / this.outputHeight;
        }
        this.pixelSize = toUse;

        // Widen the pixel size so the whole chord fits horizontally
        if (mode == 1) {
            // With the numbers above and an 800-wide output, the chord is 100000 against 42.4 *
            // 800 = 33918, so pixelSize becomes 125, and radius border then no longer reaches the
            // bottom row.
            double tmp = lensRad * Math.sin(fov / 2.0) * 2.0;
            if (tmp > this.pixelSize * (double) this.outputWidth) {
                this.pixelSize = tmp / (double) this.outputWidth;
            }
        }
        // This x is the middle of the output, 399.5 for 800 columns.
        this.center.pointX = (this.outputWidth - 1) / 2.0;
        // With a positive radius the center sits above the image, so the zero-radius arc meets row
        // 0 at its outer columns. With a negative radius the center is at y = -lensRadius /
        // pixelSize, and that arc touches row 0 at the middle column.
        double ptYBase = -this.lensRadius * Math.cos(this.fieldOfView / 2.0);
        this.center.pointY = ptYBase / this.pixelSize;
        if (this.lensRadius < 0.0) {
            this.center.pointY = (-this.lensRadius) / this.pixelSize;
        }

        // Bitmaps and their allocations are replaced only when missing or resized; otherwise the
        // bitmaps returned by earlier renders remain the live targets.
        try {
            if (this.outputBitmap == null) {
                this.outputBitmap = Bitmap.createBitmap(onWid, onHei, Bitmap.Config.ARGB_8888);
                this.outputAlloc = Allocation.createFromBitmap(this.renderScript, this.outputBitmap);
                this.resultBitmap = Bitmap.createBitmap(onWid, onHei, Bitmap.Config.ARGB_8888);
                this.resultAlloc = Allocation.createFromBitmap(this.renderScript, this.resultBitmap);
            } else {
                int currentW = this.outputBitmap.getWidth();
                int currentH = this.outputBitmap.getHeight();
                if (currentW != onWid || currentH != onHei) {
                    this.outputBitmap = Bitmap.createBitmap(onWid, onHei, Bitmap.Config.ARGB_8888);
                    this.outputAlloc = Allocation.createFromBitmap(this.renderScript, this.outputBitmap);
                    this.resultBitmap = Bitmap.createBitmap(onWid, onHei, Bitmap.Config.ARGB_8888);
                    this.resultAlloc = Allocation.createFromBitmap(this.renderScript, this.resultBitmap);
                }
            }

            this.inputAlloc = Allocation.createSized(this.renderScript,
                    Element.U8(this.renderScript), inWid * inHei);
            this.script.setInput(this.inputAlloc);
            this.lutAlloc = Allocation.createSized(this.renderScript,
                    Element.U32(this.renderScript), 256);
            this.lutAlloc.copy1DRangeFrom(0, 256, lut);
            this.script.setLut(this.lutAlloc);

            // mapZero is recreated at the new size, but the tilted maps keep whatever size
            // allocateMaps last gave them.
            this.mapZero = SizedAllocation.create(this.renderScript, onWid, onHei);
            // The U8 render buffers are rebuilt at the new sizes by the next renderPass.
            this.rawInputU8 = null;

            // Blocking on get() ensures mapZero is filled before configure returns.
            this.paramTask = new ParamUploadTask();
            this.paramTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            this.paramTask.get();
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Expects payload to hold a full frame of inputWidth * inputHeight bytes. It copies the frame
     * into inputAlloc, updates the kernel's input settings and waits for CopyBitmapTask. Any
     * exception is caught, and outputBitmap is returned either way, still holding its previous
     * pixels if the work failed.
     */
    public Bitmap renderRaw(byte[] payload) {
        try {
            this.inputAlloc.copy1DRangeFrom(0, this.inputWidth * this.inputHeight,
                    payload);
            this.script.setInput(this.inputAlloc);
            this.script.setInputWidth(this.inputWidth);
            this.script.setInputHeight(this.inputHeight);
            AsyncTask<Integer, Integer, Integer> copyTask = new CopyBitmapTask();
            copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            copyTask.get();
        } catch (Exception ignored) {
        }
        return this.outputBitmap;
    }

    public double getPixelSize() {
        return this.pixelSize;
    }

    /**
     * Maps the column index linearly onto the range -fieldOfView/2 to fieldOfView/2, and the
     * radius onto a distance of (radius * pixelsPerUnit + lensRadius) / pixelSize pixels from
     * center. Example: with 101 columns and fieldOfView pi/3, column 50 gives angle 0 and column 0
     * gives -pi/6.
     */
    public PointXY polarToPoint(PolarPoint pp) {
        if (!assertionsDisabled && pp == null) {
            throw new AssertionError();
        }
        PointXY out = new PointXY();
        double r = pp.radius;
        double factor = r * this.pixelsPerUnit + this.lensRadius;
        double sc = factor / this.pixelSize;
        // A negative lens radius makes the distance negative; flipping it here, and flipping y
        // below, bends the arcs the other way while y still grows with the radius.
        if (this.lensRadius < 0.0) {
            sc = -sc;
        }
        double span = this.inputWidth - 1;
        double angle = this.fieldOfView / span * (pp.angle - span / 2.0);
        double sx = Math.sin(angle) * sc;
        double sy = sc * Math.cos(angle);
        out.pointX = sx + this.center.pointX;
        out.pointY = this.center.pointY + sy;
        if (this.lensRadius < 0.0) {
            out.pointY = -sy + this.center.pointY;
        }
        return out;
    }

    /**
     * Inverts polarToPoint: the offset from center in lens units gives the distance, and atan(dx /
     * dy) gives the angle from vertical, which is shifted by fieldOfView/2 and divided by the
     * angle per column. A point directly above or below center maps to column (inputWidth - 1) /
     * 2, which is 50 for 101 columns.
     */
    public PolarPoint pointToPolar(PointXY pt) {
        if (!assertionsDisabled && pt == null) {
            throw new AssertionError();
        }
        PolarPoint out = new PolarPoint();
        double dx = (pt.pointX - this.center.pointX) * this.pixelSize;
        double dy = (pt.pointY - this.center.pointY) * this.pixelSize;
        double hypot = Math.sqrt(dx * dx + dy * dy);
        // A dy of 0 makes the quotient infinite and the angle plus or minus pi/2; dx and dy both 0
        // give NaN.
        double angle = Math.atan(dx / dy);
        if (this.lensRadius < 0.0) {
            hypot = -hypot;
            angle = -angle;
        }
        // Subtracting lensRadius and dividing by pixelsPerUnit undoes radius * pixelsPerUnit +
        // lensRadius.
        double radius = (hypot - this.lensRadius) / this.pixelsPerUnit;
        double angleCalc = this.fieldOfView / (this.inputWidth - 1.0);
        angleCalc = (this.fieldOfView / 2.0 + angle) / angleCalc;
        out.angle = angleCalc;
        out.radius = radius;
        return out;
    }

    /**
     * Undoes the tilt applied by polarToPointRotated, then hands the untilted point to
     * pointToPolar.
     */
    public PolarPoint pointToPolarRotated(PointXY pt, int tilt) {
        if (tilt != this.cachedRotationB) {
            this.cachedRotationB = tilt;
            double radians = tilt / 180.0 * Math.PI;
            this.cachedSinB = Math.sin(radians);
            this.cachedCosB = Math.cos(radians);
            this.cachedTan = Math.tan(radians);
        }
        PointXY tmp = new PointXY();
        double lensRad = this.lensRadius;
        if (lensRad > 99999.0) {
            // Nearly flat lens: undo a shear instead of a rotation
            double valY = pt.pointY;
            double cosRot = this.cachedCosB;
            double tan = this.cachedTan;
            // Inverts the forward shear, which maps (x, y) to (x - sin * y, y * cos): y is
            // recovered as y / cos and x as x + tan * y. At 45 degrees, the sheared point (0,
            // 7.07) returns to (7.07, 10).
            tmp.pointX = pt.pointX + valY * tan;
            tmp.pointY = valY / cosRot;
        } else {
            PointXY rotated;
            if (lensRad < 0.0) {
                // turn comes from the tilt and acos(offset / dist), where offset is sin(tilt)
                // times arcRadius. The point's offset from center is rotated by turn and rescaled
                // to length arcRadius to give the pivot. The point is then rotated about that
                // pivot using the cached cosine and the negated sine. An offset / dist outside -1
                // to 1 makes acos return NaN.
                double arcRadius = -lensRad / this.pixelSize;
                double offset = this.cachedSinB * arcRadius;
                double dx = pt.pointX - this.center.pointX;
                double dy = pt.pointY - this.center.pointY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double tiltRad = tilt / 180.0 * Math.PI;
                double turn;
                if (tiltRad >= 0.0) {
                    turn = 1.5707963267948966 - tiltRad - Math.acos(offset / dist);
                } else {
                    turn = -(1.5707963267948966 - -tiltRad - Math.acos(-offset / dist));
                }
                tmp.pointX = pt.pointX - this.center.pointX;
                tmp.pointY = pt.pointY - this.center.pointY;
                rotated = new PointXY();
                rotated.pointX = tmp.pointX * Math.cos(turn) - tmp.pointY * Math.sin(turn);
                rotated.pointY = tmp.pointX * Math.sin(turn) + tmp.pointY * Math.cos(turn);
                // Pivot on the zero-radius arc, then rotate back by the tilt around it
                PointXY pivot = new PointXY();
                pivot.pointX = rotated.pointX * arcRadius / dist + this.center.pointX;
                pivot.pointY = rotated.pointY * arcRadius / dist + this.center.pointY;
                tmp.pointX = pt.pointX - pivot.pointX;
                tmp.pointY = pt.pointY - pivot.pointY;
                double cosT = this.cachedCosB;
                double negSin = -this.cachedSinB;
                rotated.pointX = tmp.pointX * cosT - tmp.pointY * negSin + pivot.pointX;
                rotated.pointY = tmp.pointX * negSin + tmp.pointY * cosT + pivot.pointY;
            } else {
                // In the positive-radius case, turn uses asin, and the offset is rotated by minus
                // turn before being scaled to arcRadius; the final rotation about the pivot
                // matches the branch above.
                double arcRadius = lensRad / this.pixelSize;
                double offset = this.cachedSinB * arcRadius;
                double dx = pt.pointX - this.center.pointX;
                double dy = pt.pointY - this.center.pointY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double tiltRad = tilt / 180.0 * Math.PI;
                double turn = tiltRad >= 0.0
                        ? tiltRad - Math.asin(offset / dist)
                        : tiltRad + Math.asin(-offset / dist);
                tmp.pointX = pt.pointX - this.center.pointX;
                tmp.pointY = pt.pointY - this.center.pointY;
                rotated = new PointXY();
                double negTurn = -turn;
                rotated.pointX = tmp.pointX * Math.cos(negTurn) - tmp.pointY * Math.sin(negTurn);
                rotated.pointY = tmp.pointX * Math.sin(negTurn) + tmp.pointY * Math.cos(negTurn);
                PointXY pivot = new PointXY();
                pivot.pointX = rotated.pointX * arcRadius / dist + this.center.pointX;
                pivot.pointY = rotated.pointY * arcRadius / dist + this.center.pointY;
                tmp.pointX = pt.pointX - pivot.pointX;
                tmp.pointY = pt.pointY - pivot.pointY;
                double cosT = this.cachedCosB;
                double negSin = -this.cachedSinB;
                rotated.pointX = tmp.pointX * cosT - tmp.pointY * negSin + pivot.pointX;
                rotated.pointY = tmp.pointX * negSin + tmp.pointY * cosT + pivot.pointY;
            }
            tmp = rotated;
        }

        return this.pointToPolar(tmp);
    }

    /**
     * Converts without tilt, then tilts the result by tlt degrees. Lenses with a radius of 99999
     * or more are sheared; all others are rotated about the pivot at the same column on the
     * zero-radius arc. For those curved lenses, the caller's PolarPoint is left with a radius of
     * 0.
     */
    public PointXY polarToPointRotated(PolarPoint pp, int tlt) {
        PointXY untilted = this.polarToPoint(pp);
        if (tlt != this.cachedRotation) {
            this.cachedRotation = tlt;
            double rad = tlt / 180.0 * Math.PI;
            this.cachedCos = Math.cos(rad);
            this.cachedSin = Math.sin(rad);
        }
        double lensRad = this.lensRadius;
        if (lensRad >= 99999.0) {
            // Nearly flat lens: apply a shear instead of a rotation
            double py = untilted.pointY;
            double rad = tlt / 180.0 * Math.PI;
            // Example at 30 degrees: y = 10 moves x left by 5 and makes y 8.66. This branch
            // computes its sine and cosine fresh instead of reading the cache.
            double shift = Math.sin(rad) * py;
            untilted.pointX -= shift;
            untilted.pointY = py * Math.cos(rad);
            return untilted;
        }
        // Rotate around the point with the same angle on the zero-radius arc
        if (lensRad < 0.0) {
            // This branch performs the same steps as the one after it; the sign of lensRadius only
            // matters inside polarToPoint.
            pp.radius = 0.0;
            PointXY pivot = this.polarToPoint(pp);
            double dx = untilted.pointX - pivot.pointX;
            double dy = untilted.pointY - pivot.pointY;
            // A plain rotation of the offset from the pivot: at 90 degrees, an offset of (0, 5)
            // becomes (-5, 0).
            untilted.pointX = pivot.pointX + (dx * this.cachedCos - dy * this.cachedSin);
            untilted.pointY = pivot.pointY + (dx * this.cachedSin + dy * this.cachedCos);
            return untilted;
        }
        pp.radius = 0.0;
        PointXY pivot = this.polarToPoint(pp);
        double dx = untilted.pointX - pivot.pointX;
        double dy = untilted.pointY - pivot.pointY;
        untilted.pointX = pivot.pointX + (dx * this.cachedCos - dy * this.cachedSin);
        untilted.pointY = pivot.pointY + (dx * this.cachedSin + dy * this.cachedCos);
        return untilted;
    }

    /**
     * Renders through the I8 path with mode 1, which gives a step of 1.
     */
    public Bitmap renderWithFlagPass(byte[] payload, int offX, int offY, int startYm, int endY, int tltMode, boolean flip) {
        return this.renderFlaggedPass(payload, offX, offY, startYm, endY, tltMode, 1, flip);
    }

    /**
     * Stores the window and the flip flag, recreates the I8 input and both output-sized
     * temporaries on every call, and hands them to the kernel before running PassTaskR and waiting
     * on it. A task exception is printed, and resultBitmap is returned either way.
     */
    public Bitmap renderFlaggedPass(byte[] payload, int offX, int offY, int startYm, int endY, int tltMode, int mode, boolean flip) {
        this.offsetX = offX;
        this.offsetY = offY;
        this.startY = startYm;
        this.endY = endY;
        this.tilt = tltMode;
        this.flipped = flip;
        this.rawInput = Allocation.createSized(this.renderScript,
                Element.I8(this.renderScript), this.inputWidth * this.inputHeight);
        Type texType = Type.createXY(this.renderScript,
                Element.I8(this.renderScript),
                this.outputWidth, this.outputHeight);
        this.tempA = Allocation.createTyped(this.renderScript, texType);
        // The stride is read from tempA; tempB shares its type, so one value serves both.
        this.script.setStride((int) this.tempA.getStride());
        this.tempB = Allocation.createTyped(this.renderScript, texType);
        // payload holds columns startYm through endY at inputHeight bytes each, so startYm 10,
        // endY 19 and inputHeight 256 copy 2560 bytes.
        this.rawInput.copy1DRangeFrom(0, (endY - startYm + 1) * this.inputHeight, payload);
        this.script.setRawInput(this.rawInput);
        this.script.setTempA(this.tempA);
        this.script.setTempB(this.tempB);
        try {
            PassTaskR task = new PassTaskR();
            task.setMode(mode);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.resultBitmap;
    }

    /**
     * Renders through the U8 path with mode 1, which gives a step of 1.
     */
    public Bitmap renderBasicPass(byte[] raw, int offX, int offY, int startYm, int endYm, int tltMode) {
        return this.renderPass(raw, offX, offY, startYm, endYm, tltMode, 1);
    }

    /**
     * Works like renderFlaggedPass but on U8 buffers that persist across calls; PassTaskS reads
     * the window fields set here.
     */
    public Bitmap renderPass(byte[] payload, int offX, int offY, int startYm, int endY, int tltMode, int mode) {
        this.offsetX = offX;
        this.offsetY = offY;
        this.startY = startYm;
        this.endY = endY;
        this.tilt = tltMode;
        // U8 allocations are created after each configure and reused until the next
        if (this.rawInputU8 == null) {
            this.rawInputU8 = Allocation
                    .createSized(this.renderScript,
                            Element.U8(this.renderScript),
                            this.inputWidth * this.inputHeight);
            Type t = Type.createXY(this.renderScript,
                    Element.U8(this.renderScript),
                    this.outputWidth, this.outputHeight);
            this.tempU8A = Allocation.createTyped(this.renderScript, t);
            // The stride is set only when the buffers are rebuilt, since their size changes only
            // through configure.
            this.script.setStride((int) this.tempU8A.getStride());
            this.tempU8B = Allocation.createTyped(this.renderScript, t);
        }
        // Uses the same layout as the I8 path: (endY - startYm + 1) columns of inputHeight bytes
        // each.
        int copyLen = (endY - startYm + 1) * this.inputHeight;
        this.rawInputU8.copy1DRangeFrom(0, copyLen, payload);
        this.script.setRawU8(this.rawInputU8);
        this.script.setTempU8A(this.tempU8A);
        this.script.setTempU8B(this.tempU8B);
        try {
            PassTaskS task = new PassTaskS();
            task.setMode(mode);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.resultBitmap;
    }
}
