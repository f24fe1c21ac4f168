/*
 * Converts between output-image pixels and sector polar coordinates, and runs RenderScript
 * kernels, held in the ColorKernel passed to init, that fill RGBA byte arrays. configure must run
 * after init: it stores the geometry, derives sampleScale, pixelScale and origin, builds the line,
 * lookup and half buffers, and runs SetupTask, which hands the geometry to the kernels.
 * processFrame copies one frame of samples into lineBuffer and runs CopyTask to turn it into
 * pixels. renderRotatedI8 and renderRotatedU8 rebuild widened output buffers when the rotation
 * angle changes, then run RenderTaskV or RenderTaskY, which bound the drawn region through
 * polarToPointRotated. Every task is started on the thread pool and waited on with get, so each of
 * these calls blocks until its kernels finish.
 */
package com.selvitro.kit;

import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * Converts sector scan-line samples into RGBA images with RenderScript kernels,
 * optionally rotating the sector by an angle.
 */
public class ScanConverter {
    public static final int blockSize = 8;
    /**
     * The static block sets this to true, so every guard in this class that starts with
     * !assertionsDisabled is skipped and no AssertionError is thrown.
     */
    private static final boolean assertionsDisabled;
    /**
     * Width of the rendered image; for a nonzero angle it is imageWidth plus twice the rotation
     * margin computed in the render methods.
     */
    public int outputWidth;
    public int outputHeight;
    /**
     * RGBA output of the render methods, four bytes per output pixel; it is replaced by a new
     * array whenever the output buffers are rebuilt.
     */
    public byte[] outputImage;
    /**
     * Distance from the apex to sample 0. Negative values make samples count inward toward the
     * apex, and values at or above 99999 take the shear path in polarToPointRotated.
     */
    public double radius = 0.0D;
    /**
     * Angle in radians between the first and last line; line i sits at angleSpan / (lineCount − 1)
     * × (i − (lineCount − 1) / 2) from the center.
     */
    public double angleSpan = 0.0D;
    /**
     * Distance covered by one sample, set by configure from frequency.
     */
    public double sampleScale;
    public double frequency = 0.0D;
    /**
     * Angle in degrees whose sine and cosine polarToPointRotated has cached; it starts at 0 to
     * match the initial sin(0) and cos(0) below.
     */
    private float cachedAngleDeg = 0.0F;
    private double cachedSin = Math.sin(0.0D);
    private double cachedCos = Math.cos(0.0D);
    /**
     * Separate cache for pointToPolarRotated; the constructor fills its sine, cosine and tangent
     * with the values for 0.
     */
    private float cachedAngle2Deg = 0.0F;
    private double cachedSin2;
    private double cachedCos2;
    private double cachedTan2;
    /**
     * Distance covered by one output pixel, set by configure so the sector fits imageHeight rows.
     */
    public double pixelScale;
    public int lineCount;
    public int sampleCount;
    public int imageWidth;
    public int imageHeight;
    public int depth;
    public int mode;
    public int[] samples;
    /**
     * Pixel position of the sector apex: horizontally centered, and at a negative row for a
     * positive radius, so it lies outside the image.
     */
    public Point2 origin;
    private RenderScript renderScript;
    private ColorKernel kernels;
    /**
     * Unsigned bytes, lineCount × sampleCount of them, refilled each frame by processFrame.
     */
    public Allocation lineBuffer;
    /**
     * The 256 U32 lookup entries copied from the array given to configure.
     */
    public Allocation lookupAllocation;
    private SetupTask setupTask;
    private CopyTask copyTask;
    /**
     * Holds imageWidth / 2 × imageHeight elements and is filled by the setup kernel in SetupTask.
     */
    public SizedAllocation halfBuffer;
    private Allocation outputAllocation;
    private float[] weights;
    private int state;
    /**
     * Set only through setLookupTable; configure uploads its own array to lookupAllocation and
     * does not store it here.
     */
    public int[] lookupTable;
    /**
     * Paired with pixels: CopyTask writes this allocation and copies it into pixels.
     */
    private Allocation rgbaAllocation;
    private byte[] pixels;
    /**
     * Created on the first renderRotatedU8 call with room for lineCount × sampleCount samples.
     */
    public Allocation inputU8;
    private Allocation scratch;
    public Allocation rotatedU8A;
    public Allocation rotatedU8B;
    /**
     * Angle the current widened buffers were built for; a zero-angle call resets it to 0.
     */
    private float rotationDeg;
    /**
     * Region set by the render methods; the tasks use left and top as sample indices and right and
     * bottom as line indices.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    private SizedAllocation rotatedHolder;
    public Allocation inputI8;
    public Allocation rotatedDepthA;
    public Allocation rotatedDepthB;

    static {
        assertionsDisabled = true;
    }

    public ScanConverter() {
        this.cachedSin2 = Math.sin(0.0D);
        this.cachedCos2 = Math.cos(0.0D);
        this.cachedTan2 = Math.tan(0.0D);
        this.lineCount = 0;
        this.sampleCount = 0;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.depth = 0;
        this.mode = 0;
        this.samples = null;
        this.origin = new Point2();
        this.setupTask = null;
        this.copyTask = null;
    }

    /**
     * Must be called before configure, because configure and every task use both references
     * directly.
     */
    public void init(RenderScript rs, ColorKernel kernels) {
        this.renderScript = rs;
        this.kernels = kernels;
    }

    /**
     * Returns sampleCount, the number of samples per line, not imageHeight.
     */
    public int getHeight() {
        return this.sampleCount;
    }

    public double getPixelScale() {
        return this.pixelScale;
    }

    public double getSampleScale() {
        return this.sampleScale;
    }

    /**
     * Returns the array last given to setLookupTable, which need not match the table uploaded by
     * configure.
     */
    public int[] getLookupTable() {
        return this.lookupTable;
    }

    /**
     * Stores the geometry, derives the scales and origin, allocates the RenderScript buffers and
     * runs the setup kernel. Width must be even, depth (the samples shown) must lie in
     * 1..sampleCountConfig, and lookups must hold at least 256 entries. Always returns true:
     * exceptions from allocation or setup are swallowed.
     */
    public boolean configure(int newImageWidth, int newImageHeight, double radiusConfig, double angleSpanConfig, double frequencyConfig,
                             int lineCountConfig, int sampleCountConfig, int depth, int[] lookups) {
        // Each of these checks throws only when assertionsDisabled is false; with the static block
        // as shown, the chain always falls through to the else branch.
        if (!assertionsDisabled && !(angleSpanConfig > 0.0D)) {
            throw new AssertionError();
        } else if (!assertionsDisabled && !(frequencyConfig > 0.0D)) {
            throw new AssertionError();
        } else if (!assertionsDisabled && lineCountConfig <= 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && sampleCountConfig <= 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && newImageWidth <= 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && newImageWidth % 2 != 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && newImageHeight <= 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && depth <= 0) {
            throw new AssertionError();
        } else if (!assertionsDisabled && depth > sampleCountConfig) {
            throw new AssertionError();
        } else {
            this.state = 0;
            this.radius = radiusConfig;
            this.angleSpan = angleSpanConfig;
            this.frequency = frequencyConfig;
            this.lineCount = lineCountConfig;
            this.sampleCount = sampleCountConfig;
            this.imageWidth = newImageWidth;
            this.imageHeight = newImageHeight;
            this.depth = depth;

            // The kernels get the image size before any buffer is built for it.
            this.kernels.setImageWidth(newImageWidth);
            this.kernels.setImageHeight(this.imageHeight);
            this.mode = 4;
            // Example: a frequency of 5,000,000 gives sampleScale 0.156; a higher frequency gives
            // a shorter distance per sample.
            this.sampleScale = 780000.0D / this.frequency;
            // size0 is the sagitta of the arc at radius over half the span, and size1 is the depth
            // covered by depth samples. Their sum is fitted into imageHeight rows.
            double size0 = this.radius * (1.0D - Math.cos(this.angleSpan / 2.0D));
            double size1 = this.depth * this.sampleScale;
            double ratio;
            // With a negative radius, size0 is replaced by (−radius − size1) × (1 − cos(angleSpan
            // / 2)). Example: radius −40, angleSpan π/3, size1 50 and imageHeight 500 give (−10 ×
            // 0.134 + 50) / 500 ≈ 0.0973.
            if (this.radius < 0.0D) {
                ratio = ((-this.radius - size1) * (1.0D - Math.cos(this.angleSpan / 2.0D)) + size1) / (double) this.imageHeight;
            } else {
                ratio = (size0 + size1) / (double) this.imageHeight;
            }

            // Example: radius 40, angleSpan π/3, depth 500, sampleScale 0.1, imageHeight
            // 500. Then size0 = 40 × (1 − 0.866) ≈ 5.36, size1 = 50, and pixelScale ≈ 0.1107 units
            // per pixel.
            this.pixelScale = ratio;
            // (imageWidth − 1) / 2 places the apex between the two middle columns; width 640 gives
            // 319.5.
            this.origin.horizontal = (double) (this.imageWidth - 1) / 2.0D;
            // Example continued: −40 × 0.866 / 0.1107 ≈ −312.9. Sample 0 on the center line then
            // lands at 40 / 0.1107 − 312.9 ≈ 48.4, and the last sample at (40 + 50) / 0.1107 −
            // 312.9 ≈ 500, the bottom row.
            this.origin.vertical = -this.radius * Math.cos(this.angleSpan / 2.0D) / this.pixelScale;
            // For a negative radius the apex is placed |radius| / pixelScale rows down, and
            // polarToPoint measures rows back up from it.
            if (this.radius < 0.0D) {
                this.origin.vertical = -this.radius / this.pixelScale;
            }

            try {
                // The RGBA allocation and pixels are rebuilt only when imageWidth × imageHeight ×
                // 4 differs from the current array length; otherwise the existing pair is kept.
                if (this.pixels == null) {
                    Type rgbaType = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.imageWidth, this.imageHeight);
                    this.rgbaAllocation = Allocation.createTyped(this.renderScript, rgbaType);
                    this.pixels = new byte[this.imageWidth * this.imageHeight * 4];
                } else if (this.pixels.length != this.imageWidth * this.imageHeight * 4) {
                    Type rgbaType = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.imageWidth, this.imageHeight);
                    this.rgbaAllocation = Allocation.createTyped(this.renderScript, rgbaType);
                    this.pixels = new byte[this.imageWidth * this.imageHeight * 4];
                }

                // A new line buffer is built on every configure and handed to the kernels before
                // any frame arrives.
                this.lineBuffer = Allocation.createSized(this.renderScript, Element.U8(this.renderScript), lineCountConfig * sampleCountConfig);
                this.kernels.setLineBuffer(this.lineBuffer);
                this.lookupAllocation = Allocation.createSized(this.renderScript, Element.U32(this.renderScript), 256);
                // lookups must hold at least 256 ints. If this copy throws, the catch below skips
                // the half buffer and the setup task.
                this.lookupAllocation.copy1DRangeFrom(0, 256, lookups);
                this.kernels.setLookupAllocation(this.lookupAllocation);
                this.halfBuffer = SizedAllocation.create(this.renderScript, this.imageWidth / 2 * this.imageHeight);
                this.kernels.setHalfBuffer(this.halfBuffer);
                this.setupTask = new SetupTask();
                // get blocks until forEachSetup has run over halfBuffer, so configure returns only
                // after setup has finished or thrown.
                this.setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
                this.setupTask.get();
            } catch (Exception e) {
                // setup failures are ignored
            }

            return true;
        }
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public PolarPoint pointToPolar(Point2 p) {
        if (!assertionsDisabled && p == null) {
            throw new AssertionError();
        } else {
            double width = (p.horizontal - this.origin.horizontal) * this.pixelScale;
            double height = (p.vertical - this.origin.vertical) * this.pixelScale;
            double distance = Math.sqrt(width * width + height * height);
            double angle = Math.atan(width / height);
            // With a negative radius, distance is negated so that (distance − radius) becomes
            // |radius| − d. With radius −40, a point 35 units from the apex is sample 5 /
            // sampleScale. angle is negated because rows then run back toward the apex, which
            // flips the sign of height.
            if (this.radius < 0.0D) {
                distance = -distance;
                angle = -angle;
            }

            double sampleNumber = (distance - this.radius) / this.sampleScale;
            double lineNumber = (this.angleSpan / 2.0D + angle) / (this.angleSpan / ((double) this.lineCount - 1.0D));
            PolarPoint polar = new PolarPoint();
            polar.angle = lineNumber;
            polar.radius = sampleNumber;
            return polar;
        }
    }

    /**
     * p.angle is read as a fractional line index and p.radius as a fractional sample index; the
     * result is in pixels relative to the image, using origin and pixelScale.
     */
    public Point2 polarToPoint(PolarPoint p) {
        if (!assertionsDisabled && p == null) {
            throw new AssertionError();
        } else {
            double distance = p.radius * this.sampleScale + this.radius;
            double radius = distance / this.pixelScale;
            if (this.radius < 0.0D) {
                radius = -radius;
            }

            double angle = this.angleSpan / ((double) this.lineCount - 1.0D) * (p.angle - ((double) this.lineCount - 1.0D) / 2.0D);
            // The sine gives the column offset and the cosine the row offset, so angle 0 runs
            // straight down the rows from the apex.
            double width = Math.sin(angle) * radius;
            double height = radius * Math.cos(angle);
            Point2 adjusted = new Point2();
            adjusted.horizontal = width + this.origin.horizontal;
            adjusted.vertical = this.origin.vertical + height;
            // For a negative radius, rows are measured upward from the apex, the mirror of the
            // positive case.
            if (this.radius < 0.0D) {
                adjusted.vertical = -height + this.origin.vertical;
            }

            return adjusted;
        }
    }

    /**
     * Converts p with polarToPoint and then turns the pixel by rotation degrees about the pixel of
     * sample 0 on the same line. For a very large radius it instead shears about row 0. In the
     * turning branches p.radius is overwritten with 0, so the caller's PolarPoint is changed.
     */
    public Point2 polarToPointRotated(PolarPoint p, float rotation) {
        Point2 pc = polarToPoint(p);
        double cosTheta;
        double sinTheta;
        double tempX;
        double tempY;
        // Sine and cosine are recomputed only when the angle differs from the cached one; the
        // shear branch below computes its own values each call.
        if (rotation != this.cachedAngleDeg) {
            this.cachedAngleDeg = rotation;
            double radians = rotation / 180.0D * Math.PI;
            this.cachedCos = Math.cos(radians);
            this.cachedSin = Math.sin(radians);
        }

        // Each row is shifted sideways by sin × row and compressed by cos, which turns the picture
        // about row 0 rather than about a point on an arc.
        if (this.radius >= 99999.0D) {
            double radians = rotation / 180.0D * Math.PI;
            double shift = Math.sin(radians) * pc.vertical;
            pc.horizontal = pc.horizontal - shift;
            pc.vertical = pc.vertical * Math.cos(radians);
            return pc;
        } else if (this.radius < 0.0D) {
            p.radius = 0.0D;
            Point2 centerPoint = polarToPoint(p);
            tempX = pc.horizontal - centerPoint.horizontal;
            tempY = pc.vertical - centerPoint.vertical;
            cosTheta = this.cachedCos;
            sinTheta = this.cachedSin;
            pc.horizontal = centerPoint.horizontal + (tempX * cosTheta - tempY * sinTheta);
            pc.vertical = centerPoint.vertical + (tempX * sinTheta + tempY * cosTheta);
            return pc;
        } else {
            p.radius = 0.0D;
            Point2 centerPoint = polarToPoint(p);
            tempX = pc.horizontal - centerPoint.horizontal;
            tempY = pc.vertical - centerPoint.vertical;
            cosTheta = this.cachedCos;
            sinTheta = this.cachedSin;
            pc.horizontal = centerPoint.horizontal + (tempX * cosTheta - tempY * sinTheta);
            pc.vertical = centerPoint.vertical + (tempX * sinTheta + tempY * cosTheta);
            return pc;
        }
    }

    /**
     * Undoes a turn of pixel p by rotation degrees and then converts it with pointToPolar. It
     * keeps its own sine, cosine and tangent cache, apart from the one polarToPointRotated uses.
     */
    public PolarPoint pointToPolarRotated(Point2 p, float rotation) {
        double tanDeg;
        if (rotation != this.cachedAngle2Deg) {
            this.cachedAngle2Deg = rotation;
            tanDeg = rotation / 180.0D * Math.PI;
            this.cachedSin2 = Math.sin(tanDeg);
            this.cachedCos2 = Math.cos(tanDeg);
            this.cachedTan2 = Math.tan(tanDeg);
        }

        Point2 pc = new Point2();
        double angle;
        double b;
        double d;
        // This reverses the shear in polarToPointRotated exactly: the row is divided by cos, and
        // the column is shifted back by row × tan, since sin × (row / cos) = row × tan.
        if (this.radius > 99999.0D) {
            double rs = p.vertical / this.cachedCos2;
            double ts = p.vertical * this.cachedTan2;
            pc.horizontal = p.horizontal + ts;
            pc.vertical = rs;
        } else {
            double aspectRatio;
            Point2 c;
            // This is the same pivot search as the positive branch, written with acos. Since π/2 −
            // acos(x) = asin(x), the turn applied in both sign cases works out to
            // asin(|R|·sin(rot) / m) − rot, where R is |radius| / pixelScale.
            if (this.radius < 0.0D) {
                aspectRatio = -this.radius / this.pixelScale;
                angle = this.cachedSin2 * aspectRatio;
                c = this.origin;
                b = p.horizontal - c.horizontal;
                d = p.vertical - c.vertical;
                double m = Math.sqrt(b * b + d * d);
                double rotationRad = rotation / 180.0D * Math.PI;
                if (rotationRad >= 0.0D) {
                    tanDeg = 1.5707963267948966D - rotationRad - Math.acos(angle / m);
                } else {
                    rotationRad = -rotationRad;
                    tanDeg = -(1.5707963267948966D - rotationRad - Math.acos(-angle / m));
                }

                c = this.origin;
                pc.horizontal = p.horizontal - c.horizontal;
                pc.vertical = p.vertical - c.vertical;
                Point2 p2 = new Point2();
                p2.horizontal = pc.horizontal * Math.cos(tanDeg) - pc.vertical * Math.sin(tanDeg);
                p2.vertical = pc.horizontal * Math.sin(tanDeg) + pc.vertical * Math.cos(tanDeg);
                Point2 p3 = new Point2();
                // Scaling the turned offset to length aspectRatio places pInt on the sample-0 arc;
                // this is the pivot about which p was turned.
                p3.horizontal = p2.horizontal * aspectRatio / m;
                p3.vertical = p2.vertical * aspectRatio / m;
                Point2 pInt = new Point2();
                Point2 center = this.origin;
                pInt.horizontal = p3.horizontal + center.horizontal;
                pInt.vertical = p3.vertical + center.vertical;
                pc.horizontal = p.horizontal - pInt.horizontal;
                pc.vertical = p.vertical - pInt.vertical;
                Point2 cc = new Point2();
                // These are the cosine and negated sine of rotation, so p − pivot is turned by
                // −rotation and the pivot is added back, undoing the forward turn.
                tanDeg = this.cachedCos2;
                angle = -this.cachedSin2;
                cc.horizontal = pc.horizontal * tanDeg - pc.vertical * angle;
                cc.vertical = pc.horizontal * angle + pc.vertical * tanDeg;
                cc.horizontal += pInt.horizontal;
                cc.vertical += pInt.vertical;
                pc = cc;
            } else {
                // R = radius / pixelScale is the pixel distance from the apex to sample 0, and m
                // is p's distance from the apex. By the law of sines in the triangle apex, pivot
                // and p, the apex sees pivot and p separated by rot − asin(R·sin(rot) / m). Both
                // sign cases below yield that value, because asin is odd. If R·|sin(rot)| exceeds
                // m, asin gives NaN and the result is NaN.
                aspectRatio = this.radius / this.pixelScale;
                tanDeg = this.cachedSin2 * aspectRatio;
                c = this.origin;
                b = p.horizontal - c.horizontal;
                d = p.vertical - c.vertical;
                angle = Math.sqrt(b * b + d * d);
                double rotationRad = rotation / 180.0D * Math.PI;
                if (rotationRad >= 0.0D) {
                    rotationRad -= Math.asin(tanDeg / angle);
                } else {
                    rotationRad += Math.asin(-tanDeg / angle);
                }

                c = this.origin;
                pc.horizontal = p.horizontal - c.horizontal;
                pc.vertical = p.vertical - c.vertical;
                Point2 p2 = new Point2();
                // The offset is turned by −rotationRad, which lines it up with the pivot's
                // direction from the apex.
                p2.horizontal = pc.horizontal * Math.cos(-rotationRad) - pc.vertical * Math.sin(-rotationRad);
                p2.vertical = pc.horizontal * Math.sin(-rotationRad) + pc.vertical * Math.cos(-rotationRad);
                Point2 p3 = new Point2();
                p3.horizontal = p2.horizontal * aspectRatio / angle;
                p3.vertical = p2.vertical * aspectRatio / angle;
                Point2 pInt = new Point2();
                Point2 center = this.origin;
                pInt.horizontal = p3.horizontal + center.horizontal;
                pInt.vertical = p3.vertical + center.vertical;
                pc.horizontal = p.horizontal - pInt.horizontal;
                pc.vertical = p.vertical - pInt.vertical;
                Point2 cc = new Point2();
                tanDeg = this.cachedCos2;
                angle = -this.cachedSin2;
                cc.horizontal = pc.horizontal * tanDeg - pc.vertical * angle;
                cc.vertical = pc.horizontal * angle + pc.vertical * tanDeg;
                cc.horizontal += pInt.horizontal;
                cc.vertical += pInt.vertical;
                pc = cc;
            }
        }

        return this.pointToPolar(pc);
    }

    /**
     * Returns null when samples is null or its length is not lineCount × sampleCount. Otherwise it
     * returns the shared pixels array, overwritten by each call, even when the conversion threw.
     */
    public byte[] processFrame(byte[] samples) {
        if (samples != null && samples.length == this.lineCount * this.sampleCount) {
            try {
                this.lineBuffer.copy1DRangeFrom(0, this.lineCount * this.sampleCount, samples);
                // The counts are passed again on every frame, so the convert kernel always sees
                // the current geometry.
                this.kernels.setLineBuffer(this.lineBuffer);
                this.kernels.setLineCount(this.lineCount);
                this.kernels.setSampleCount(this.sampleCount);
                CopyTask task = new CopyTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
                task.get();
            } catch (Exception e) {
                // conversion failures are ignored
            }

            return this.pixels;
        }

        return null;
    }

    /**
     * Renders the region from signed 8-bit samples into outputImage. A new nonzero angle rebuilds
     * the widened RGBA allocation and two I8 work allocations. A zero angle rebuilds them at
     * imageWidth if the kernels still hold another width. Then the samples are copied in and
     * RenderTaskV is run.
     */
    public byte[] renderRotatedI8(byte[] samples, int newLeft, int newTop, int newRight,
                                  int newBottom, float rot, int mode, boolean switchDepth) {
        this.left = newLeft;
        this.top = newTop;
        this.right = newRight;
        this.bottom = newBottom;
        // A repeated nonzero angle keeps the widened buffers below, and so their width.
        this.outputWidth = rot != 0.0F && rot == this.rotationDeg ? this.kernels.getOutputWidth() : this.imageWidth;
        this.outputHeight = this.imageHeight;
        this.kernels.setRotation(rot);
        int availableSpace;
        if (rot != 0.0F && rot != this.rotationDeg) {
            // This margin is added on each side. Example: imageHeight 480 and rot 30 give
            // (int)(480 × 0.5 + 0.5) = 240, so outputWidth = imageWidth + 480.
            availableSpace = (int) ((double) this.imageHeight * Math.sin(Math.abs(rot) / 180.0D * Math.PI) + 0.5D);
            this.outputWidth = this.imageWidth + 2 * availableSpace;
            this.kernels.setOutputWidth(this.outputWidth);
            this.kernels.setOutputHeight(this.outputHeight);
            this.rotationDeg = rot;
            this.rotatedHolder = SizedAllocation.create(this.renderScript, this.outputWidth * this.outputHeight);
            this.kernels.setRotatedBuffer(this.rotatedHolder);
            // The rotated-buffer kernel runs over the new holder once per angle change, before any
            // frame is drawn at that angle.
            this.kernels.forEachRotatedBuffer(this.rotatedHolder.getAllocation(), this.rotatedHolder.getAllocation());
            Type tileX = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.outputWidth, this.outputHeight);
            this.outputImage = new byte[this.outputWidth * this.outputHeight * 4];
            this.outputAllocation = Allocation.createTyped(this.renderScript, tileX);
            Type plan = Type.createXY(this.renderScript, Element.I8(this.renderScript), this.outputWidth, this.outputHeight);
            this.rotatedDepthA = Allocation.createTyped(this.renderScript, plan);
            // Both work allocations share one type, so the stride read from A also holds for B.
            this.kernels.setStride((int) this.rotatedDepthA.getStride());
            this.rotatedDepthB = Allocation.createTyped(this.renderScript, plan);
        }

        if (rot == 0.0F) {
            this.rotationDeg = 0.0F;
            // A zero-angle call rebuilds only when the kernels' width differs from imageWidth;
            // repeated zero-angle calls reuse the buffers.
            if (this.outputWidth != this.kernels.getOutputWidth()) {
                Type tileX = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.outputWidth, this.outputHeight);
                this.outputImage = new byte[this.outputWidth * this.outputHeight * 4];
                this.outputAllocation = Allocation.createTyped(this.renderScript, tileX);
                Type plan = Type.createXY(this.renderScript, Element.I8(this.renderScript), this.outputWidth, this.outputHeight);
                this.rotatedDepthA = Allocation.createTyped(this.renderScript, plan);
                this.kernels.setStride((int) this.rotatedDepthA.getStride());
                this.rotatedDepthB = Allocation.createTyped(this.renderScript, plan);
                this.kernels.setOutputWidth(this.outputWidth);
                this.kernels.setOutputHeight(this.outputHeight);
            }
        }

        if (this.inputI8 == null) {
            this.inputI8 = Allocation.createSized(this.renderScript, Element.I8(this.renderScript), this.lineCount * this.sampleCount);
        }

        // Copies (newBottom − newRight + 1) lines of sampleCount samples from the start of
        // samples, so samples must hold at least that many bytes.
        this.inputI8.copy1DRangeFrom(0, (newBottom - newRight + 1) * this.sampleCount, samples);
        this.kernels.setInputI8(this.inputI8);
        this.kernels.setRotatedDepthA(this.rotatedDepthA);
        this.kernels.setRotatedDepthB(this.rotatedDepthB);

        try {
            ScanConverter.RenderTaskV task = new ScanConverter.RenderTaskV();
            task.setMode(mode);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            task.get();
        } catch (Exception e) {
            // The trace is printed and outputImage is still returned, holding whatever the last
            // successful render left.
            e.printStackTrace();
        }

        return this.outputImage;
    }

    /**
     * Unsigned counterpart of renderRotatedI8: it uses U8 work allocations (rotatedU8A and B), the
     * inputU8 buffer and RenderTaskY, and rebuilds its buffers under the same angle rules.
     */
    public byte[] renderRotatedU8(byte[] samples, int newLeft, int newTop, int newRight,
                                  int newBottom, float rot, int mode) {
        this.left = newLeft;
        this.top = newTop;
        this.right = newRight;
        this.bottom = newBottom;
        // A repeated nonzero angle keeps the widened buffers below, and so their width.
        this.outputWidth = rot != 0.0F && rot == this.rotationDeg ? this.kernels.getOutputWidth() : this.imageWidth;
        this.outputHeight = this.imageHeight;
        this.kernels.setRotation(rot);
        int availableSpace;
        if (rot != 0.0F && rot != this.rotationDeg) {
            // Same margin as in renderRotatedI8: about imageHeight × sin(|rot|) pixels added on
            // each side.
            availableSpace = (int) ((double) this.imageHeight * Math.sin(Math.abs(rot) / 180.0D * Math.PI) + 0.5D);
            this.outputWidth = this.imageWidth + 2 * availableSpace;
            this.rotationDeg = rot;
            this.kernels.setOutputWidth(this.outputWidth);
            this.kernels.setOutputHeight(this.outputHeight);
            this.rotatedHolder = SizedAllocation.create(this.renderScript, this.outputWidth * this.outputHeight);
            this.kernels.setRotatedBuffer(this.rotatedHolder);
            this.kernels.forEachRotatedBuffer(this.rotatedHolder.getAllocation(), this.rotatedHolder.getAllocation());
            Type tileX = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.outputWidth, this.outputHeight);
            this.outputImage = new byte[this.outputWidth * this.outputHeight * 4];
            this.outputAllocation = Allocation.createTyped(this.renderScript, tileX);
            Type plan = Type.createXY(this.renderScript, Element.U8(this.renderScript), this.outputWidth, this.outputHeight);
            this.rotatedU8A = Allocation.createTyped(this.renderScript, plan);
            this.kernels.setStride((int) this.rotatedU8A.getStride());
            this.rotatedU8B = Allocation.createTyped(this.renderScript, plan);
        }

        if (rot == 0.0F) {
            this.rotationDeg = 0.0F;
            if (this.outputWidth != this.kernels.getOutputWidth()) {
                Type tileX = Type.createXY(this.renderScript, Element.U8_4(this.renderScript), this.outputWidth, this.outputHeight);
                this.outputImage = new byte[this.outputWidth * this.outputHeight * 4];
                this.outputAllocation = Allocation.createTyped(this.renderScript, tileX);
                Type plan = Type.createXY(this.renderScript, Element.U8(this.renderScript), this.outputWidth, this.outputHeight);
                this.rotatedU8A = Allocation.createTyped(this.renderScript, plan);
                this.kernels.setStride((int) this.rotatedU8A.getStride());
                this.rotatedU8B = Allocation.createTyped(this.renderScript, plan);
                this.kernels.setOutputWidth(this.outputWidth);
                this.kernels.setOutputHeight(this.outputHeight);
            }
        }

        if (this.inputU8 == null) {
            this.inputU8 = Allocation.createSized(this.renderScript, Element.U8(this.renderScript), this.lineCount * this.sampleCount);
        }

        // As in renderRotatedI8, only (newBottom − newRight + 1) × sampleCount bytes are copied
        // from samples.
        this.inputU8.copy1DRangeFrom(0, (newBottom - newRight + 1) * this.sampleCount, samples);
        this.kernels.setInputU8(this.inputU8);
        this.kernels.setRotatedU8A(this.rotatedU8A);
        this.kernels.setRotatedU8B(this.rotatedU8B);

        try {
            ScanConverter.RenderTaskY task = new ScanConverter.RenderTaskY();

            task.setMode(mode);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.outputImage;
    }

    public void setLookupTable(int[] table) {
        this.lookupTable = table;
    }

    /**
     * Runs forEachConvert in place on rgbaAllocation and copies the result into pixels; configure
     * must already have sized both.
     */
    public class CopyTask extends AsyncTask<Integer, Integer, Integer> {
        private CopyTask() {
        }

        @Override
        public Integer doInBackground(Integer... params) {
            ScanConverter.this.kernels.forEachConvert(ScanConverter.this.rgbaAllocation, ScanConverter.this.rgbaAllocation);
            ScanConverter.this.rgbaAllocation.copyTo(ScanConverter.this.pixels);
            return 0;
        }
    }

    /**
     * Sends the geometry to the kernels and runs the setup kernel over halfBuffer, in that order.
     */
    public class SetupTask extends AsyncTask<Integer, Integer, Integer> {
        private SetupTask() {
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // Counts are widened to long, and scales and origin are narrowed to float, so the
            // kernels work in single precision.
            ScanConverter.this.kernels.setGeometry((long) ScanConverter.this.lineCount, (long) ScanConverter.this.sampleCount, (float) ScanConverter.this.radius, (float) ScanConverter.this.angleSpan, (float) ScanConverter.this.pixelScale, (float) ScanConverter.this.sampleScale, (float) ScanConverter.this.origin.horizontal, (float) ScanConverter.this.origin.vertical);
            ScanConverter.this.kernels.forEachSetup(ScanConverter.this.halfBuffer.getAllocation(), ScanConverter.this.halfBuffer.getAllocation());
            return 0;
        }
    }

    /**
     * Draws the signed-sample region. It computes an integer box from the rotated corners, runs
     * the two depth kernels and then the output kernel into outputAllocation, and copies the
     * result to outputImage.
     */
    public class RenderTaskV extends AsyncTask<Integer, Integer, Integer> {
        private int offsetX;
        private int offsetY;

        private RenderTaskV() {
            this.offsetX = 2;
            this.offsetY = 2;
        }

        /**
         * Maps modes 0 to 3 to (offsetX, offsetY) pairs, and any other value to (2, 2). offsetY
         * also sets how far the box is kept from the output edges.
         */
        public void setMode(int mode) {
            switch (mode) {
                case 0:
                    this.offsetX = 0;
                    this.offsetY = 1;
                    break;
                case 1:
                    this.offsetX = 1;
                    this.offsetY = 1;
                    break;
                case 2:
                    this.offsetX = 1;
                    this.offsetY = 2;
                    break;
                case 3:
                    this.offsetX = 2;
                    this.offsetY = 1;
                    break;
                default:
                    this.offsetX = 2;
                    this.offsetY = 2;
            }

        }

        @Override
        public Integer doInBackground(Integer... params) {
            ScanConverter.this.kernels.prepareDepth();
            // Four corners in polar form, each as (sample, line): l = (left, bottom), t = (top,
            // right), r = (left, right), b = (top, bottom). z is sample top on the middle line.
            PolarPoint l = new PolarPoint();
            l.radius = (double) ScanConverter.this.left;
            l.angle = (double) ScanConverter.this.bottom;
            PolarPoint t = new PolarPoint();
            t.radius = (double) ScanConverter.this.top;
            t.angle = (double) ScanConverter.this.right;
            PolarPoint r = new PolarPoint();
            r.radius = (double) ScanConverter.this.left;
            r.angle = (double) ScanConverter.this.right;
            PolarPoint b = new PolarPoint();
            b.radius = (double) ScanConverter.this.top;
            b.angle = (double) ScanConverter.this.bottom;
            PolarPoint z = new PolarPoint();
            z.radius = (double) ScanConverter.this.top;
            z.angle = (double) (ScanConverter.this.lineCount / 2);
            // shift centers the imageWidth picture in the widened output. Example: outputWidth
            // 1120 and imageWidth 640 give 240.
            int shift = 0;
            if (ScanConverter.this.rotationDeg != 0.0F) {
                shift = (ScanConverter.this.outputWidth - ScanConverter.this.imageWidth) / 2;
            }

            Point2 lc = ScanConverter.this.polarToPointRotated(l, ScanConverter.this.rotationDeg);
            lc.horizontal += (double) shift;
            Point2 tc = ScanConverter.this.polarToPointRotated(t, ScanConverter.this.rotationDeg);
            tc.horizontal += (double) shift;
            Point2 rc = ScanConverter.this.polarToPointRotated(r, ScanConverter.this.rotationDeg);
            rc.horizontal += (double) shift;
            Point2 bc = ScanConverter.this.polarToPointRotated(b, ScanConverter.this.rotationDeg);
            bc.horizontal += (double) shift;
            Point2 zc = ScanConverter.this.polarToPointRotated(z, ScanConverter.this.rotationDeg);
            zc.horizontal += (double) shift;
            // leftMax is the smaller column of r and t, rightMin the larger of l and b, topMax the
            // smaller row of r and l, and bottomMin the larger row of t and b. Despite the names,
            // left and top are minima, and right and bottom are maxima.
            double leftMax = rc.horizontal < tc.horizontal ? rc.horizontal : tc.horizontal;
            double rightMin = lc.horizontal > bc.horizontal ? lc.horizontal : bc.horizontal;
            double topMax = rc.vertical < lc.vertical ? rc.vertical : lc.vertical;
            double bottomMin = tc.vertical > bc.vertical ? tc.vertical : bc.vertical;
            // When the region covers the middle line (right ≤ lineCount / 2 ≤ bottom), the arc at
            // sample top can reach further at z than at its ends, so z's row may raise bottomMin.
            if (ScanConverter.this.right <= ScanConverter.this.lineCount / 2 && ScanConverter.this.bottom >= ScanConverter.this.lineCount / 2) {
                bottomMin = bottomMin > zc.vertical ? bottomMin : zc.vertical;
            }

            // Adding just under 1 before truncation rounds left and top up, while right and bottom
            // are truncated; for example 3.2 becomes 4 and 10.8 becomes 10.
            int leftMax_int = (int) (leftMax + 0.9999999D);
            int rightMin_int = (int) rightMin;
            int topMax_int = (int) (topMax + 0.9999999D);
            int bottomMin_int = (int) bottomMin;
            // The region must be set before the B and A depth kernels run, and B runs before A.
            ScanConverter.this.kernels.setRegion(ScanConverter.this.left, ScanConverter.this.top, ScanConverter.this.right, ScanConverter.this.bottom, ScanConverter.this.rotationDeg, ScanConverter.this.sampleCount);
            ScanConverter.this.kernels.forEachRotatedDepthB(ScanConverter.this.rotatedDepthB, ScanConverter.this.rotatedDepthB);
            ScanConverter.this.kernels.forEachRotatedDepthA(ScanConverter.this.rotatedDepthA, ScanConverter.this.rotatedDepthA);

            // The box is clamped so at least offsetY pixels separate it from each edge. With
            // offsetY 2 and outputWidth 1120, columns stay within 2 to 1117.
            leftMax_int = Math.max(leftMax_int, this.offsetY);
            topMax_int = Math.max(topMax_int, this.offsetY);
            rightMin_int = Math.min(rightMin_int, ScanConverter.this.outputWidth - 1 - this.offsetY);
            bottomMin_int = Math.min(bottomMin_int, ScanConverter.this.outputHeight - 1 - this.offsetY);
            ScanConverter.this.kernels.setDepthBounds(leftMax_int, rightMin_int, topMax_int, bottomMin_int, this.offsetX, this.offsetY);
            // The output kernel reads rotatedDepthB and writes RGBA into outputAllocation, which
            // is then copied into outputImage.
            ScanConverter.this.kernels.forEachDepthOutput(ScanConverter.this.rotatedDepthB, ScanConverter.this.outputAllocation);
            ScanConverter.this.outputAllocation.copyTo(ScanConverter.this.outputImage);
            return 0;
        }
    }

    /**
     * Unsigned counterpart of RenderTaskV: the same box computation and mode offsets, with the U8
     * kernels and no prepareDepth call first.
     */
    public class RenderTaskY extends AsyncTask<Integer, Integer, Integer> {
        private int offsetX;
        private int offsetY;

        private RenderTaskY() {
            this.offsetX = 2;
            this.offsetY = 2;
        }

        public void setMode(int mode) {
            switch (mode) {
                case 0:
                    this.offsetX = 0;
                    this.offsetY = 1;
                    break;
                case 1:
                    this.offsetX = 1;
                    this.offsetY = 1;
                    break;
                case 2:
                    this.offsetX = 1;
                    this.offsetY = 2;
                    break;
                case 3:
                    this.offsetX = 2;
                    this.offsetY = 1;
                    break;
                default:
                    this.offsetX = 2;
                    this.offsetY = 2;
            }

        }

        @Override
        public Integer doInBackground(Integer... params) {
            PolarPoint l = new PolarPoint();
            l.radius = (double) ScanConverter.this.left;
            l.angle = (double) ScanConverter.this.bottom;
            PolarPoint t = new PolarPoint();
            t.radius = (double) ScanConverter.this.top;
            t.angle = (double) ScanConverter.this.right;
            PolarPoint r = new PolarPoint();
            r.radius = (double) ScanConverter.this.left;
            r.angle = (double) ScanConverter.this.right;
            PolarPoint b = new PolarPoint();
            b.radius = (double) ScanConverter.this.top;
            b.angle = (double) ScanConverter.this.bottom;
            PolarPoint z = new PolarPoint();
            z.radius = (double) ScanConverter.this.top;
            // Same corners as in RenderTaskV: radius is a sample index and angle a line index.
            z.angle = (double) (ScanConverter.this.lineCount / 2);
            int shift = 0;
            if (ScanConverter.this.rotationDeg != 0.0F) {
                shift = (ScanConverter.this.outputWidth - ScanConverter.this.imageWidth) / 2;
            }

            Point2 lc = ScanConverter.this.polarToPointRotated(l, ScanConverter.this.rotationDeg);
            lc.horizontal += (double) shift;
            Point2 tc = ScanConverter.this.polarToPointRotated(t, ScanConverter.this.rotationDeg);
            tc.horizontal += (double) shift;
            Point2 rc = ScanConverter.this.polarToPointRotated(r, ScanConverter.this.rotationDeg);
            rc.horizontal += (double) shift;
            Point2 bc = ScanConverter.this.polarToPointRotated(b, ScanConverter.this.rotationDeg);
            bc.horizontal += (double) shift;
            Point2 zc = ScanConverter.this.polarToPointRotated(z, ScanConverter.this.rotationDeg);
            zc.horizontal += (double) shift;
            double leftMax = rc.horizontal < tc.horizontal ? rc.horizontal : tc.horizontal;
            double rightMin = lc.horizontal > bc.horizontal ? lc.horizontal : bc.horizontal;
            double topMax = rc.vertical < lc.vertical ? rc.vertical : lc.vertical;
            double bottomMin = tc.vertical > bc.vertical ? tc.vertical : bc.vertical;
            // z's row is included only when the region covers the middle line, as in RenderTaskV.
            if (ScanConverter.this.right <= ScanConverter.this.lineCount / 2 && ScanConverter.this.bottom >= ScanConverter.this.lineCount / 2) {
                bottomMin = bottomMin > zc.vertical ? bottomMin : zc.vertical;
            }

            int leftMax_int = (int) (leftMax + 0.9999999D);
            int rightMin_int = (int) rightMin;
            int topMax_int = (int) (topMax + 0.9999999D);
            int bottomMin_int = (int) bottomMin;
            ScanConverter.this.kernels.setRegion(ScanConverter.this.left, ScanConverter.this.top, ScanConverter.this.right, ScanConverter.this.bottom, ScanConverter.this.rotationDeg, ScanConverter.this.sampleCount);
            // The region is set first; then the B kernel runs before the A kernel.
            ScanConverter.this.kernels.forEachRotatedU8B(ScanConverter.this.rotatedU8B, ScanConverter.this.rotatedU8B);
            ScanConverter.this.kernels.forEachRotatedU8A(ScanConverter.this.rotatedU8A, ScanConverter.this.rotatedU8A);
            leftMax_int = Math.max(leftMax_int, this.offsetY);
            topMax_int = Math.max(topMax_int, this.offsetY);
            rightMin_int = Math.min(rightMin_int, ScanConverter.this.outputWidth - 1 - this.offsetY);
            bottomMin_int = Math.min(bottomMin_int, ScanConverter.this.outputHeight - 1 - this.offsetY);
            // The bounds are clamped by offsetY before being passed on, as in RenderTaskV.
            ScanConverter.this.kernels.setU8Bounds(leftMax_int, rightMin_int, topMax_int, bottomMin_int, this.offsetX, this.offsetY);
            ScanConverter.this.kernels.forEachU8Output(ScanConverter.this.rotatedU8B, ScanConverter.this.outputAllocation);
            ScanConverter.this.outputAllocation.copyTo(ScanConverter.this.outputImage);
            return 0;
        }
    }

    /**
     * In every conversion here, radius holds a fractional sample index and angle a fractional line
     * index, not a distance or an angle in radians.
     */
    public static class PolarPoint {
        public double radius;
        public double angle;

        public PolarPoint() {
        }
    }

    /**
     * Fractional pixel position: horizontal is the column and vertical is the row.
     */
    public static class Point2 {
        public double horizontal;
        public double vertical;

        public Point2() {
        }
    }
}
