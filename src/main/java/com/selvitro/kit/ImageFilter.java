/*
 * Turns a single-channel byte image of width×height into a filtered image of the same size. It
 * uses either a FilterScriptRunner or a RenderScript pipeline that runs on a thread pool while the
 * caller waits. processImage returns the previous result when the same bytes, strength and mode
 * repeat; otherwise it hands off to processFrame or runs the work itself. processFrame times the
 * runner and switches that path off when filtering takes most of the wall time. The mode picks a
 * set of four presets, the strength (1 to 4) picks one of them, and loadCurveParams copies it into
 * fields that the stage methods pass to a ScanKernel. Allocations and lookup tables are rebuilt
 * only when the image size or the curve inputs change, and init or initRenderScript must run
 * before the first pipeline run.
 */
package com.selvitro.kit;

import android.content.Context;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;
import androidx.renderscript.Type;

public class ImageFilter
{
    /**
     * The RenderScript context, set only through init; every allocation and the blur intrinsic are
     * created on it.
     */
    private RenderScript renderScript = null;

    /**
     * When false, processFrame skips the runner and goes straight to the pipeline; processFrame
     * can clear it itself.
     */
    private boolean enabled = false;
    /**
     * Makes processImage hand each changed frame to processFrame instead of calling the runner
     * directly.
     */
    private boolean gpuEnabled = false;
    /**
     * One preset per strength level, indexed by strength minus 1, and refilled by loadPreset
     * whenever the mode changes.
     */
    private FilterPreset[] presets = new FilterPreset[4];
    /**
     * Kept in 0..4 by setLevel; 0 means the input is returned unfiltered.
     */
    private int strength;
    /**
     * These fields, through mode, are working copies of the chosen preset, filled by
     * loadCurveParams and handed to the kernel by the stage methods.
     */
    private int bandIndex, bandCount;
    private float brightness, contrast;
    private float detailGain, blurScale;
    private double sigmaLow, sigmaHigh;
    private int mode;
    /**
     * Curve inputs the lookup tables were last built from.
     */
    private float lastContrast = -1.0f, lastBrightness = -1.0f;
    /**
     * Cache for processImage: a copy of the last input bytes and the result returned for them.
     */
    private byte lastInput[] = null, lastOutput[] = null;
    /**
     * Strength and mode of the cached result; -1 never matches a clamped value, so the first call
     * always computes.
     */
    private int lastStrength = -1, lastMode = -1;
    /**
     * State for processFrame's self-check: frames seen, milliseconds spent in the runner in the
     * current window, and the window start (0 while no window is open).
     */
    private int frameCount = 0;
    private long totalTime = 0, startTime = 0;

    /**
     * Set after the first pipeline run and never cleared, so later pipeline runs happen only when
     * the runner returns null.
     */
    private boolean cacheValid = false;

    /**
     * Settings for one strength level; loadCurveParams copies each field into the same-named field
     * of ImageFilter.
     */
    public class FilterPreset { public int bandIndex; public float contrast; public float brightness; public int bandCount; public float detailGain; public float blurScale; public float sigmaLow; public float sigmaHigh; }

    /**
     * Shared instance created lazily by getInstance.
     */
    private static ImageFilter instance;
    /**
     * Kernel wrapper that receives dimensions, the lookup table, buffers and preset values before
     * its kernels run.
     */
    private ScanKernel scriptBridge;
    private FilterScriptRunner processor = new FilterScriptRunner();

    /**
     * Dimensions and lookup-table size the current allocations were built for; compared to skip
     * rebuilding.
     */
    private int cachedWidth, cachedHeight, cachedLevel;

    /**
     * Image allocations use X as the image height and Y as the width, matching the copy2DRange
     * calls in ProcessTask.
     */
    private Allocation inputImage, blurredImage, edgeImage;
    private Allocation scratchA, scratchB, scratchC, scratchD;
    private Allocation lutTable, maskLow, maskMid;
    private Allocation histA, histB, histC, histD, histE, histF;
    private Allocation bufM, bufN, bufO;
    private Allocation bandLow, bandMid, bandHigh, lutCoarse, lutFine;
    private Allocation tmpU, tmpW, tmpX;
    private Allocation gradV, gradY, gradZ;
    private Allocation planeA, planeB;
    private Allocation curveC, curveD, bufE, bufF, bufG, outputH;
    /**
     * A single blur intrinsic is shared by every blur, so each call must set the radius and input
     * right before forEach.
     */
    private ScriptIntrinsicBlur blurKernel;

    /**
     * Creates the instance on first call with strength 0 and the mode 0 presets; synchronized so
     * two threads cannot each create one.
     */
    public static synchronized ImageFilter getInstance()
    {

        if (instance == null)
        {
            instance = new ImageFilter();
            instance.setLevel(0);
            instance.loadPreset(0);
        }

        if (!assertionsOff && instance == null)
            throw new AssertionError();
        return instance;
    }

    public void setEnabled(boolean f)
    {
        enabled = f;
    }

    public void setGpuEnabled(boolean g)
    {
        gpuEnabled = g;
    }

    /**
     * Clamps to 0..4, so setLevel(7) stores 4 and setLevel(-2) stores 0.
     */
    public void setLevel(int j)
    {
        strength = j;
        if (strength < 0)
            strength = 0;
        else if (strength > 4)
            strength = 4;
    }

    /**
     * Values outside 0..2 become 0. Presets are reloaded only when the mode actually changes, so
     * setting the current mode again keeps them.
     */
    public void setMode(int s)
    {
        if (s < 0 || s > 2)
            s = 0;
        if (s == mode)
            return;
        mode = s;
        loadPreset(mode);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isGpuEnabled() {
        return gpuEnabled;
    }

    public int getLevel() {
        return strength;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Fills all four preset slots for the given mode, reusing one FilterPreset and letting
     * storePreset copy it. Within a mode only detailGain and sigmaLow change with the level; for
     * example, mode 2 level 4 uses detailGain 1.8 and sigmaLow 1.15.
     */
    private void loadPreset(int mode)
    {
        FilterPreset fp = null;

        // Modes 1 and 2 differ only in bandCount (1 against 2) and in their detailGain steps.
        if (mode == 1)
        {
            fp = new FilterPreset();
            fp.bandIndex = 5;
            fp.contrast = 0.1f;
            fp.brightness = 3.5f;
            fp.bandCount = 1;
            fp.detailGain = 1.0f;
            fp.blurScale = 5.0f;
            fp.sigmaLow = 1.8f;
            fp.sigmaHigh = 1.0f;
            storePreset(0, fp);

            fp.detailGain = 1.1f;
            fp.sigmaLow = 1.6f;
            storePreset(1, fp);

            fp.detailGain = 1.2f;
            fp.sigmaLow = 1.3f;
            storePreset(2, fp);

            fp.detailGain = 1.3f;
            fp.sigmaLow = 1.15f;
            storePreset(3, fp);
        }
        else if (mode == 2)
        {
            fp = new FilterPreset();
            fp.bandIndex = 5;
            fp.contrast = 0.1f;
            fp.brightness = 3.5f;
            fp.bandCount = 2;
            fp.detailGain = 1.2f;
            fp.blurScale = 5.0f;
            fp.sigmaLow = 1.8f;
            fp.sigmaHigh = 1.0f;
            storePreset(0, fp);

            fp.detailGain = 1.4f;
            fp.sigmaLow = 1.6f;
            storePreset(1, fp);

            fp.detailGain = 1.6f;
            fp.sigmaLow = 1.3f;
            storePreset(2, fp);

            fp.detailGain = 1.8f;
            fp.sigmaLow = 1.15f;
            storePreset(3, fp);
        }
        else
        {
            // Mode 0, and any other value, uses bandIndex 15, contrast 0.2, brightness 1.5 and
            // bandCount 0.
            fp = new FilterPreset();
            fp.bandIndex = 15;
            fp.contrast = 0.2f;
            fp.brightness = 1.5f;
            fp.bandCount = 0;
            fp.detailGain = 1.0f;
            fp.blurScale = 5.0f;
            fp.sigmaLow = 1.8f;
            fp.sigmaHigh = 1.0f;
            storePreset(0, fp);

            fp.detailGain = 1.1f;
            fp.sigmaLow = 1.6f;
            storePreset(1, fp);

            fp.detailGain = 1.2f;
            fp.sigmaLow = 1.3f;
            storePreset(2, fp);

            fp.detailGain = 1.3f;
            fp.sigmaLow = 1.15f;
            storePreset(3, fp);
        }
    }

    /**
     * Stores a copy, so the edits loadPreset makes between levels don't alter slots already
     * stored; levels outside 0..3 are ignored.
     */
    private void storePreset(int level, FilterPreset fp)
    {
        if (level < 0 || level >= 4)
            return;

        FilterPreset f = new FilterPreset();
        f.bandIndex = fp.bandIndex;
        f.contrast = fp.contrast;
        f.brightness = fp.brightness;
        f.bandCount = fp.bandCount;
        f.detailGain = fp.detailGain;
        f.blurScale = fp.blurScale;
        f.sigmaLow = fp.sigmaLow;
        f.sigmaHigh = fp.sigmaHigh;
        presets[level] = f;
    }

    /**
     * Must run before the pipeline, since setupSize and allocateBuffers use both the context and
     * the kernel.
     */
    public void init(RenderScript rs, ScanKernel kernel) {
        renderScript = rs;
        scriptBridge = kernel;
        processor.setRenderScript(renderScript);
    }

    /**
     * Creates a context and kernel only when none is set, so repeated calls keep the first ones.
     */
    public void initRenderScript(Context context) {
        if (renderScript == null) {
            RenderScript rs = RenderScript.create(context);
            init(rs, new ScanKernel(rs));
        }
    }

    /**
     * Leaves presets empty and mode 0; getInstance fills them through loadPreset(0), which
     * setMode(0) would skip because the mode already equals 0.
     */
    public ImageFilter() {
    }

    /**
     * Filters one frame with the runner when enabled, falling back to the RenderScript pipeline
     * when the runner is off or returns null. The result is also stored as lastOutput, which
     * processImage returns for a repeated frame.
     */
    public byte[] processFrame(byte[] input, int width, int height) {
        byte[] result = null;

        // Strength 0 passes the input through unchanged, as in processImage.
        if (strength == 0)
            return input;

        if (enabled)
        {
            // The first timed window opens only on the twelfth call (frameCount 11), leaving the
            // earlier frames out of the measurement.
            if (this.frameCount > 10)
            {
                if (startTime == 0)
                    startTime = System.currentTimeMillis();
            }

            long t1 = System.currentTimeMillis();
            result = processor.filter(input, width, height, this.mode, this.strength);
            long t2 = System.currentTimeMillis();

            this.frameCount++;

            if (startTime > 0)
            {
                this.totalTime += (t2 - t1);
                long e = System.currentTimeMillis();
                float elapsed = (float)(e - startTime) + 0.0f;

                // Every two seconds: turn this path off if filtering took over 80% of the time
                if (elapsed >= 2000.0f)
                {
                    // Fraction of wall time spent inside the runner; for example, 1700 ms of
                    // filtering in a 2000 ms window gives 0.85 and disables the runner.
                    float speed = ((float)(totalTime) / elapsed);

                    if (speed > 0.8f)
                        enabled = false;

                    // With frameCount set to 10, the next call is not timed and the new window
                    // opens on the call after it.
                    this.frameCount = 10;
                    totalTime = 0;
                    startTime = 0;
                }
            }
        }

        // After the first pipeline run, this branch is taken only when the runner produced
        // nothing.
        if (result == null || cacheValid == false)
        {
            // The preset must be copied in before the task starts, because the stages read these
            // fields on the task's thread.
            loadCurveParams();
            ProcessTask tk = new ProcessTask();
            tk.setInput(input, width, height);
            try
            {
                // The task runs on the shared pool, but get() blocks, so the caller waits for the
                // finished output.
                tk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
                tk.get();
            }
            catch (Exception e)
            {
            }

            // This is the array setInput allocated; it stays all zeros if the task threw before
            // its final copy.
            result = tk.getOutput();
            cacheValid = true;
        }

        lastOutput = result;
        return result;
    }

    /**
     * Copies the preset for the current strength into the working fields read by the stage
     * methods.
     */
    private void loadCurveParams()
    {
        // Strength 1 to 4 selects presets 0 to 3, so this needs a strength of at least 1.
        // processImage and processFrame return before reaching here when strength is 0.
        FilterPreset p = presets[strength - 1];

        bandIndex = p.bandIndex;
        contrast = p.contrast;
        brightness = p.brightness;
        bandCount = p.bandCount;
        detailGain = p.detailGain;
        blurScale = p.blurScale;
        sigmaLow = p.sigmaLow;
        sigmaHigh = p.sigmaHigh;
    }

    /**
     * Returns the filtered image, or the earlier result when the same bytes arrive with the same
     * strength and mode. input must be non-null and hold exactly width*height bytes; for example,
     * 640×480 needs 307200, and any other length gives null.
     */
    public byte[] processImage(byte[] input, int width, int height)
    {
        if (!assertionsOff && input == null)
            throw new AssertionError();

        if (!assertionsOff && width <= 0)
            throw new AssertionError();

        if (!assertionsOff && height <= 0)
            throw new AssertionError();

        if (input.length != (width * height))
            return null;

        byte[] o = null;
        boolean allEqual = false;

        // A different length, strength or mode forces a recompute without comparing bytes.
        if (lastInput == null || lastInput.length != input.length ||
                lastStrength != strength || lastMode != mode)
            allEqual = false;
        else
        {
            allEqual = true;
            // Byte-by-byte comparison that stops at the first difference, so a repeated frame
            // costs one pass over its bytes.
            for (int i = 0; i < lastInput.length; i++)
            {
                if (lastInput[i] != input[i])
                {
                    allEqual = false;
                    break;
                }
            }
        }

        if (allEqual == true)
        {
            // The result of the last compute, whichever of the three paths produced it.
            o = lastOutput;

            if (!assertionsOff && o == null)
                throw new AssertionError();

            return o;
        }

        // The cache keys are updated before the strength 0 return, so a repeated pass-through
        // frame is answered from the cache.
        lastMode = mode;
        lastStrength = strength;
        // A copy, so a caller refilling the same array with a new frame is not taken as unchanged.
        lastInput = input.clone();

        if (strength == 0)
        {
            // Stores the caller's array itself as the cached output.
            lastOutput = input;
            return input;
        }

        // processFrame records its own result as lastOutput, keeping the cache consistent for this
        // path.
        if (gpuEnabled)
            return processFrame(input, width, height);

        // lastMode and lastStrength equal mode and strength here, having just been assigned.
        o = processor.filter(input, width, height, lastMode, lastStrength);

        // Same fallback as processFrame: the pipeline runs on the first call and afterwards only
        // when the runner returns null.
        if (o == null || cacheValid == false)
        {
            loadCurveParams();
            ProcessTask tk = new ProcessTask();
            tk.setInput(input, width, height);

            try
            {
                tk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
                tk.get();
            }
            catch (Exception e)
            {
            }

            o = tk.getOutput();
            cacheValid = true;
        }

        lastOutput = o;
        return o;
    }

    /**
     * Runs the RenderScript pipeline for one image; setInput must be called first, and the caller
     * reads getOutput after the task completes.
     */
    public class ProcessTask extends AsyncTask<Integer, Integer, Integer>
    {
        private int width, height;
        private byte input[], output[];

        /**
         * Keeps the caller's array without copying it and allocates a fresh width*height output,
         * so each task has its own result array.
         */
        public void setInput(byte[] data, int w, int h)
        {
            input = data;
            width = w;
            height = h;
            output = new byte[width * height];
        }

        public byte[] getOutput()
        {
            return output;
        }

        @Override
        public Integer doInBackground(Integer... p)
        {
            // The lookup table of size 7 is built on the first run and reused afterwards, because
            // setupSize returns early for an unchanged size.
            ImageFilter.applySize(ImageFilter.this, 7);
            // Must come before updateLookupTable, which writes into the lutCoarse and lutFine
            // created here.
            ImageFilter.allocateBuffersFor(ImageFilter.this, width, height);
            Integer result = 0;
            ImageFilter.applyLookupUpdate(ImageFilter.this);
            // Row and column arguments are height then width, matching allocations whose X extent
            // is the height.
            ImageFilter.getInputAlloc(ImageFilter.this).copy2DRangeFrom(0, 0, height, width, input);
            // Stage order matters: each stage reads allocations that earlier stages filled or
            // bound on the kernel.
            ImageFilter.applyBlurStages(ImageFilter.this);
            ImageFilter.applyFinalStage(ImageFilter.this);
            ImageFilter.applySharpenPass(ImageFilter.this);
            ImageFilter.applyEdgeStage(ImageFilter.this);
            ImageFilter.applyBlurPass(ImageFilter.this);
            ImageFilter.applyColorStage(ImageFilter.this);
            // Narrows the 32-bit outputH back to bytes in blurredImage, whose last blur
            // runBlurPass already widened into bufF.
            ImageFilter.transferAllocation(ImageFilter.this, ImageFilter.getOutputAlloc(ImageFilter.this), ImageFilter.getBlurredAlloc(ImageFilter.this));
            ImageFilter.getBlurredAlloc(ImageFilter.this).copy2DRangeTo(0, 0, height, width, output);
            return result;
        }
    }


    /**
     * Static pass-throughs that let ProcessTask reach the private stages and allocations of the
     * given filter.
     */
    public static void applySize(ImageFilter filter, int size) { filter.setupSize(size); }
    public static boolean allocateBuffersFor(ImageFilter filter, int width, int height) { return filter.allocateBuffers(width, height); }
    public static void applyLookupUpdate(ImageFilter filter) { filter.updateLookupTable(); }
    public static Allocation getInputAlloc(ImageFilter filter) { return filter.inputImage; }
    public static void applyBlurStages(ImageFilter filter) { filter.runBlurStages(); }
    public static void applyFinalStage(ImageFilter filter) { filter.runFinalStage(); }
    public static void applySharpenPass(ImageFilter filter) { filter.runSharpenPass(); }
    public static void applyEdgeStage(ImageFilter filter) { filter.runEdgeStage(); }
    public static void applyBlurPass(ImageFilter filter) { filter.runBlurPass(); }
    public static void applyColorStage(ImageFilter filter) { filter.runColorStage(); }
    public static Allocation getOutputAlloc(ImageFilter filter) { return filter.outputH; }
    public static Allocation getBlurredAlloc(ImageFilter filter) { return filter.blurredImage; }
    public static void transferAllocation(ImageFilter filter, Allocation src, Allocation dst) { filter.copyAllocations(src, dst); }

    /**
     * Blurs input into output with a clamped radius; the radii used here, 4.515 to 20.66, and the
     * preset blurScale of 5.0 already lie in range.
     */
    private void blurAllocation(Allocation input, Allocation output, float radius)
    {
        // ScriptIntrinsicBlur accepts radii from 1 to 25 only
        if (radius < 1.0f)
            radius = 1.0f;
        else if (radius > 25.0f)
            radius = 25.0f;

        this.blurKernel.setRadius(radius);
        this.blurKernel.setInput(input);
        this.blurKernel.forEach(output);
    }

    /**
     * Builds the kernel's lookup table for a size, skipping the work when the size is unchanged
     * and a table exists. For size 7 the allocation holds 7*256*7*3 = 37632 ints, and the copy
     * fills 7*7*16*16*3 = 37632, the whole table, so the kernel table must supply at least that
     * many values.
     */
    private void setupSize(int size) {
        if (size == cachedLevel && lutTable != null) return;
        cachedLevel = size;
        scriptBridge.setLutSize(size);
        Type lutSize = Type.createX(renderScript, Element.I32(renderScript), cachedLevel * 256 * cachedLevel * 3);
        lutTable = Allocation.createTyped(renderScript, lutSize);
        int[] kernelData = BlurKernelTable.getInstance().getKernels();
        lutTable.copy1DRangeFrom(0, cachedLevel * cachedLevel * 16 * 16 * 3, kernelData);
        scriptBridge.setLutTable(lutTable);
    }

    private boolean allocateBuffers(int width, int height) {
        // Returns false without changes when the dimensions match the existing buffers, and true
        // after rebuilding them all.
        if (inputImage != null && cachedWidth == width && cachedHeight == height)
            return false;

        if (blurKernel == null)
            blurKernel = ScriptIntrinsicBlur.create(renderScript, Element.U8(renderScript));

        cachedWidth = width;
        cachedHeight = height;
        scriptBridge.setWidth(cachedWidth);
        scriptBridge.setHeight(cachedHeight);

        // Full-size U8 type, height by width, for the input and blur buffers.
        Type.Builder tb_full = new Type.Builder(renderScript, Element.U8(renderScript));
        tb_full.setX(cachedHeight);
        tb_full.setY(cachedWidth);
        Type firstBuffType = tb_full.create();
        inputImage = Allocation.createTyped(renderScript, firstBuffType);
        blurredImage = Allocation.createTyped(renderScript, firstBuffType);

        Type.Builder tb_output = new Type.Builder(renderScript, Element.I32(renderScript));
        tb_output.setX(cachedHeight);
        tb_output.setY(cachedWidth);
        Type bigBuffType = tb_output.create();
        // Hist buffers are a quarter of the height by half the width, using integer division; for
        // 640×480 that is 120 by 320, and the small type is 240 by 320.
        Type.Builder tb_hist = new Type.Builder(renderScript, Element.I32(renderScript));
        tb_hist.setX(cachedHeight / 4);
        tb_hist.setY(cachedWidth / 2);
        Type histType = tb_hist.create();
        Type.Builder tb_mask = new Type.Builder(renderScript, Element.I32(renderScript));
        tb_mask.setX(cachedHeight / 2);
        tb_mask.setY(cachedWidth / 2);
        Type smallBuffType = tb_mask.create();
        edgeImage = Allocation.createTyped(renderScript, bigBuffType);
        scratchA = Allocation.createTyped(renderScript, bigBuffType);
        scratchB = Allocation.createTyped(renderScript, bigBuffType);
        scratchC = Allocation.createTyped(renderScript, bigBuffType);
        scratchD = Allocation.createTyped(renderScript, bigBuffType);
        maskLow = Allocation.createTyped(renderScript, smallBuffType);
        maskMid = Allocation.createTyped(renderScript, smallBuffType);
        histA = Allocation.createTyped(renderScript, histType);
        histB = Allocation.createTyped(renderScript, histType);
        histC = Allocation.createTyped(renderScript, histType);
        histD = Allocation.createTyped(renderScript, histType);
        histE = Allocation.createTyped(renderScript, histType);
        histF = Allocation.createTyped(renderScript, histType);
        bufM = Allocation.createTyped(renderScript, bigBuffType);
        bufO = Allocation.createTyped(renderScript, bigBuffType);
        bufN = Allocation.createTyped(renderScript, bigBuffType);
        bandLow = Allocation.createTyped(renderScript, smallBuffType);
        bandMid = Allocation.createTyped(renderScript, smallBuffType);
        bandHigh = Allocation.createTyped(renderScript, smallBuffType);
        lutCoarse = Allocation.createTyped(renderScript, bigBuffType);
        lutFine = Allocation.createTyped(renderScript, bigBuffType);
        tmpU = Allocation.createTyped(renderScript, bigBuffType);
        tmpW = Allocation.createTyped(renderScript, bigBuffType);
        tmpX = Allocation.createTyped(renderScript, bigBuffType);
        gradV = Allocation.createTyped(renderScript, smallBuffType);
        gradY = Allocation.createTyped(renderScript, smallBuffType);
        gradZ = Allocation.createTyped(renderScript, smallBuffType);
        planeA = Allocation.createTyped(renderScript, bigBuffType);
        planeB = Allocation.createTyped(renderScript, smallBuffType);
        curveC = Allocation.createTyped(renderScript, firstBuffType);
        curveD = Allocation.createTyped(renderScript, firstBuffType);
        bufE = Allocation.createTyped(renderScript, bigBuffType);
        bufF = Allocation.createTyped(renderScript, bigBuffType);
        bufG = Allocation.createTyped(renderScript, bigBuffType);
        outputH = Allocation.createTyped(renderScript, bigBuffType);
        // The new lookup buffers are empty, so the next updateLookupTable fills them.
        lastContrast = -1.0f;
        return true;
    }

    /**
     * Converts a byte allocation into the 32-bit int buffer of the same size through the kernel.
     */
    private void widenAllocation(Allocation src, Allocation dst) {
        scriptBridge.forEachToInts(src, dst);
    }

    /**
     * Makes a widened copy of the input and of three blurs of it at growing radii. blurredImage is
     * reused as the blur target, so each widen must run before the next blur overwrites it.
     */
    private void runBlurStages() {
        widenAllocation(inputImage, scratchA);
        blurAllocation(inputImage, blurredImage, 4.515f);
        widenAllocation(blurredImage, scratchB);
        blurAllocation(inputImage, blurredImage, 12.495f);
        widenAllocation(blurredImage, scratchC);
        blurAllocation(inputImage, blurredImage, 20.66f);
        widenAllocation(blurredImage, scratchD);
        // Bound only after all four are filled, for the stages that follow.
        scriptBridge.setScratchA(scratchA);
        scriptBridge.setScratchB(scratchB);
        scriptBridge.setScratchC(scratchC);
        scriptBridge.setScratchD(scratchD);
    }

    /**
     * Binds the histogram, band and mask buffers on the kernel before any kernel that uses them
     * runs. It then runs the histogram passes and normalizes histD, histE and histF in turn, each
     * after its select call.
     */
    private void runFinalStage() {
        scriptBridge.setHistA(histA);
        scriptBridge.setHistB(histB);
        scriptBridge.setHistC(histC);
        scriptBridge.setHistD(histD);
        scriptBridge.setHistE(histE);
        scriptBridge.setHistF(histF);
        scriptBridge.setBandLow(bandLow);
        scriptBridge.setBandMid(bandMid);
        scriptBridge.setBandHigh(bandHigh);
        scriptBridge.setMaskLow(maskLow);
        scriptBridge.setMaskMid(maskMid);
        scriptBridge.setPassCount(2);
        scriptBridge.invokeHistogram();
        scriptBridge.forEachMaskLow(maskLow, maskLow);
        scriptBridge.forEachMaskMid(maskMid, maskMid);
        scriptBridge.forEachHistogram(histA, histA);
        scriptBridge.forEachAccumulate(histD, histD);
        scriptBridge.invokeSelectHistD();
        scriptBridge.forEachNormalize(histD, histD);
        scriptBridge.invokeSelectHistE();
        scriptBridge.forEachNormalize(histE, histE);
        scriptBridge.invokeSelectHistF();
        scriptBridge.forEachNormalize(histF, histF);
    }

    /**
     * Uses the preset bandIndex. bandLow, the input here, is the allocation runFinalStage bound on
     * the kernel, so this stage must follow that one.
     */
    private void runSharpenPass() {
        scriptBridge.setBandIndex(bandIndex);
        scriptBridge.setLutCoarse(lutCoarse);
        scriptBridge.setLutFine(lutFine);
        scriptBridge.setTmpU(tmpU);
        scriptBridge.setGradV(gradV);
        scriptBridge.setGradY(gradY);
        scriptBridge.setGradZ(gradZ);
        scriptBridge.forEachSharpen(bandLow, gradV);
        scriptBridge.invokeSharpen();
        scriptBridge.forEachRefine(tmpU, tmpU);
    }

    /**
     * Passes bandCount, which is 0 in mode 0 and 1 or 2 in the other modes; maskMid is read to
     * fill planeB, then planeA is refined in place.
     */
    private void runEdgeStage() {
        scriptBridge.setBandCount(bandCount);
        scriptBridge.setPlaneB(planeB);
        scriptBridge.setPlaneA(planeA);
        scriptBridge.forEachEdge(maskMid, planeB);
        scriptBridge.invokeEdge();
        scriptBridge.forEachRefine(planeA, planeA);
    }

    /**
     * Narrows planeA to bytes so the byte blur intrinsic can smooth it with the preset blurScale,
     * widens the result into bufF, then combines planeA with it into bufG. blurredImage is
     * overwritten here, after runBlurStages has already widened its last blur.
     */
    private void runBlurPass() {
        scriptBridge.setDetailGain(detailGain);
        scriptBridge.forEachToBytes(planeA, curveC);
        blurAllocation(curveC, blurredImage, blurScale);
        scriptBridge.forEachToInts(blurredImage, bufF);
        scriptBridge.setBufF(bufF);
        scriptBridge.setBufG(bufG);
        scriptBridge.forEachCombine(planeA, bufG);
    }

    /**
     * Hands the preset sigma values to the kernel and writes the final 32-bit image from bufG into
     * outputH.
     */
    private void runColorStage() {
        scriptBridge.setSigmaLow(sigmaLow);
        scriptBridge.setSigmaHigh(sigmaHigh);
        scriptBridge.invokeColor();
        scriptBridge.setOutput(outputH);
        scriptBridge.forEachColor(bufG, outputH);
    }

    private void runToneStage() {
        scriptBridge.setGradZ(gradZ);
        scriptBridge.setGradY(gradY);
        scriptBridge.setTmpX(tmpX);
        scriptBridge.setTmpW(tmpW);
        scriptBridge.invokeTone();
        scriptBridge.forEachRefine(tmpW, tmpW);
    }

    /**
     * Narrows src into the byte allocation dst through the kernel.
     */
    private void copyAllocations(Allocation src, Allocation dst) {
        scriptBridge.forEachToBytes(src, dst);
    }

    /**
     * Rebuilds the two 136-entry curve tables when contrast or brightness has changed; only the
     * first 136 entries of lutCoarse and lutFine are written.
     */
    private void updateLookupTable() {
        // The -1 values set at the start and by allocateBuffers never match contrast or
        // brightness, so the first call after new buffers always builds the tables.
        if (contrast == lastContrast && brightness == lastBrightness)
            return;

        lastContrast = contrast;
        lastBrightness = brightness;
        int entries = 136;
        double[] samples = new double[entries];
        fillSigmoidCurve(samples, entries, 0.0, 1.0, contrast, brightness);
        int[] lowValues = new int[entries];
        int[] highValues = new int[entries];

        for (int i = 0; i < entries; i++) {
            // Scales each sample to 0..15 and 0..256 with rounding; a sample of 0.5 gives 8 and
            // 128, and because the curve ends at exactly 0 and 1, the tables run from 0 to 15 and
            // from 0 to 256.
            lowValues[i] = (int)(samples[i] * 15 + 0.5);
            highValues[i] = (int)(samples[i] * 256 + 0.5);
        }

        lutCoarse.copy1DRangeFrom(0, entries, lowValues);
        lutFine.copy1DRangeFrom(0, entries, highValues);
    }

    // Logistic curve centred on contrast with steepness brightness, rescaled to span [min, max]
    private void fillSigmoidCurve(double[] curve, int size, double min, double max, double contrast, double brightness) {
        // Evenly spaced x values from min to max with the ends set exactly; size must be at least
        // 2 for the step.
        double range = max - min;
        double step = range / (size - 1);
        curve[0] = min;
        curve[size - 1] = max;
        for (int i = 1; i < size - 1; i++) {
            curve[i] = min + i * step;
        }
        // For mode 0 (contrast 0.2, brightness 1.5) with min 0 and max 1, x=0 gives 1/(1+e^1.2),
        // about 0.231; x=1 gives about 0.992; and x=0.2, entry 27, gives 0.5.
        for (int i = 0; i < size; i++) {
            double x = curve[i];
            double exponent = -brightness * 4.000000 * (x - contrast);
            double denom = Math.exp(exponent);
            denom += 1.0;
            curve[i] = min + range / denom;
        }
        // Stretches the curve so its first and last values become min and max; in the mode 0
        // example, entry 27 becomes (0.5-0.231)/(0.992-0.231), about 0.35, which updateLookupTable
        // turns into 5 and 90.
        if (size > 0) {
            double first = curve[0];
            double last = curve[size - 1];
            for (int i = 0; i < size; i++) {
                double normalized = curve[i] - first;
                normalized *= range;
                normalized /= (last - first);
                curve[i] = min + normalized;
            }
        }
    }

    private static final boolean assertionsOff;

    static
    {
        assertionsOff = true;
    }

}
