/*
 * Runs a fixed chain of RenderScript kernels over frames of one byte per pixel, through a single
 * shared instance. init stores the RenderScript context and the kernel object, setFilterMode picks
 * a threshold preset, and process copies a frame into a device allocation, runs FilterTask on a
 * background thread and blocks until it ends, then returns a copy of the result. FilterTask binds
 * every buffer to the kernel, sets the thresholds for the mode and calls the kernel stages in a
 * fixed order, each stage reading buffers that earlier stages wrote. allocate sizes the buffers
 * and keeps them between calls while the frame size stays the same. Mode 0 skips all of this and
 * returns the input unchanged.
 */
package com.selvitro.kit;

import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import java.util.ArrayList;
import java.util.List;

public class RsImageFilter {
    /**
     * Set true in the static block, so the null check in getInstance never throws.
     */
    private static final boolean assertionsOff;
    /**
     * Kernel object shared by all instances; it is set only through init and is used by process
     * and FilterTask.
     */
    private static ImageKernel scriptEngine;
    private static RsImageFilter instance;
    /**
     * Every allocation is created from this context, so init must run before the first process
     * call with a non-zero mode.
     */
    private static RenderScript renderScript;
    /**
     * Gains one entry per completed run, and each entry is the same outputBytes array, so every
     * entry shows what the latest run for the current frame size wrote.
     */
    public static List<byte[]> outputQueue;
    /**
     * Points at outputBytes after a run, not at a copy, so its contents change with the next run.
     */
    public byte[] lastResult;
    /**
     * 0 passes frames through unchanged; 2, 3 and 4 select threshold presets, and any other value
     * uses the default preset.
     */
    private int filterMode;
    /**
     * Size of the buffers currently allocated; allocate compares it with the incoming frame to
     * decide whether to rebuild them.
     */
    private int height;
    private int width;

    /**
     * Full-size unsigned byte frames: inputFrame holds the caller's frame and scratchFrame
     * receives the output of the final stage.
     */
    private Allocation inputFrame;
	private Allocation scratchFrame;
    /**
     * Host-side buffer of height*width bytes that the output of the final stage is copied into.
     */
    private byte[] outputBytes;
    /**
     * Allocations named Half are width/2 by height/2 and those named Pad are two cells larger on
     * each axis, e.g. a 640x480 input gives 320x240 and 322x242.
     */
    private Allocation halfU8A;
    private Allocation halfU8B;
    private Allocation u16HalfA;
    private Allocation floatHalf;
    private Allocation halfU8C;
    private Allocation halfU8D;
    private Allocation i32HalfB;
    private Allocation halfU8E;
    private Allocation halfU8F;
    private Allocation halfU8G;
    private Allocation halfU8H;
    private Allocation halfU8I;
    private Allocation u16HalfD;
    private Allocation u8HalfA;
    private Allocation u8HalfB;
    private Allocation u8HalfC;
    private Allocation u8HalfD;
    private Allocation u8HalfE;
    private Allocation u8HalfF;
    private Allocation u8PadB;
    private Allocation u8PadA;
    private Allocation u8PadC;
    private Allocation u8PadD;
    private Allocation u8PadE;
    private Allocation u8PadF;
    private Allocation u8HalfG;
    private Allocation i16PadA;
    private Allocation i16HalfA;
    private Allocation i16HalfB;
    private Allocation i16PadB;
    private Allocation i16PadC;
    private Allocation i16PadD;
    private Allocation i16PadE;
    private Allocation i32HalfA;
    private Allocation u8Frame;
    private Allocation i32Frame;
    /**
     * 2048-bin histogram object, created together with the 2048-element int buffer histogram.
     */
    private Histogram lookupTable;
    private Allocation histogram;
    private Allocation u16HalfB;
    private Allocation u16HalfC;

    static {
        outputQueue = new ArrayList();
        instance = null;
        renderScript = null;
        assertionsOff = true;
    }

    /**
     * Creates the single instance lazily under the class lock; reset leaves a new instance in mode
     * 0, so frames pass through until setFilterMode is called.
     */
    public static RsImageFilter getInstance() {
        synchronized (RsImageFilter.class) {
            if (RsImageFilter.instance == null) {
                RsImageFilter.instance = new RsImageFilter();
                // reset runs only on creation, so later getInstance calls keep whatever mode was
                // last set.
                RsImageFilter.instance.reset();
            }
        }
        if (!RsImageFilter.assertionsOff && RsImageFilter.instance == null) {
            throw new AssertionError();
        }
        return RsImageFilter.instance;
    }

    public static ImageKernel getScriptEngine() {
        return RsImageFilter.scriptEngine;
    }

    /**
     * Must run before process is called with a non-zero mode, since allocate builds every buffer
     * from renderScript and process hands inputFrame to scriptEngine.
     */
    public static void init(final RenderScript renderScript, final ImageKernel scriptEngine) {
        RsImageFilter.renderScript = renderScript;
        RsImageFilter.scriptEngine = scriptEngine;
    }

    private void reset() {
        this.filterMode = 0;
    }

    public int getFilterMode() {
        return this.filterMode;
    }

    private void allocate(final int height, final int width) {
        // Rebuilds every buffer on the first call or when either dimension changes; a frame of the
        // same size reuses them all, so no device memory is created per frame.
        if (this.inputFrame == null || this.height != height || this.width != width) {
            this.height = height;
            this.width = width;
            // One byte per pixel, e.g. 480 rows by 640 columns gives 307200 bytes.
            this.outputBytes = new byte[height * width];
            final Element u32vec = Element.I32(RsImageFilter.renderScript);
            // One-dimensional 2048-element int allocation whose size does not depend on the frame.
            final Type lutType = Type.createX(RsImageFilter.renderScript, u32vec, 2048);
            this.histogram = Allocation.createTyped(RsImageFilter.renderScript, lutType);
            this.lookupTable = Histogram.create(RsImageFilter.renderScript, 2048);
            final Element u8vec = Element.U8(RsImageFilter.renderScript);
            final Type frameType = Type.createXY(RsImageFilter.renderScript, u8vec, this.width, this.height);
            this.inputFrame = Allocation.createTyped(RsImageFilter.renderScript, frameType);
            this.scratchFrame = Allocation.createTyped(RsImageFilter.renderScript, frameType);
            final Element u8vec2 = Element.U8(RsImageFilter.renderScript);
            // Integer division drops an odd row or column, e.g. width 641 gives a half frame 320
            // wide.
            final Type frameType2 = Type.createXY(RsImageFilter.renderScript, u8vec2, this.width / 2, this.height / 2);
            this.halfU8A = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.halfU8B = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            final Element a16vec = Element.U16(RsImageFilter.renderScript);
            final Type a16FrameType = Type.createXY(RsImageFilter.renderScript, a16vec, this.width / 2, this.height / 2);
            this.u16HalfA = Allocation.createTyped(RsImageFilter.renderScript, a16FrameType);
            final Element f = Element.F32(RsImageFilter.renderScript);
            final Type floatFrameType = Type.createXY(RsImageFilter.renderScript, f, this.width / 2, this.height / 2);
            this.floatHalf = Allocation.createTyped(RsImageFilter.renderScript, floatFrameType);
            // These reuse the type of halfU8A, so they share its half-size unsigned byte layout.
            this.halfU8C = Allocation.createTyped(RsImageFilter.renderScript, this.halfU8A.getType());
            this.halfU8D = Allocation.createTyped(RsImageFilter.renderScript, this.halfU8C.getType());
            final Element halfU32Vec = Element.I32(RsImageFilter.renderScript);
            final Type halfU32Type = Type.createXY(RsImageFilter.renderScript, halfU32Vec, this.width / 2, this.height / 2);
            this.i32HalfB = Allocation.createTyped(RsImageFilter.renderScript, halfU32Type);
            this.halfU8E = Allocation.createTyped(RsImageFilter.renderScript, this.halfU8C.getType());
            this.halfU8F = Allocation.createTyped(RsImageFilter.renderScript, this.halfU8E.getType());
            this.halfU8G = Allocation.createTyped(RsImageFilter.renderScript, this.halfU8F.getType());
            this.halfU8H = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.halfU8I = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u16HalfD = Allocation.createTyped(RsImageFilter.renderScript, a16FrameType);
            this.u16HalfB = Allocation.createTyped(RsImageFilter.renderScript, a16FrameType);
            this.u16HalfC = Allocation.createTyped(RsImageFilter.renderScript, a16FrameType);
            this.u8HalfA = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u8HalfB = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u8HalfC = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u8HalfD = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u8HalfE = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            this.u8HalfF = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            final Element u8PadVec = Element.U8(RsImageFilter.renderScript);
            // The padded type adds two cells per axis to the half size, e.g. 320x240 becomes
            // 322x242.
            final Type u8PadType = Type.createXY(RsImageFilter.renderScript, u8PadVec, this.width / 2 + 2, this.height / 2 + 2);
            this.u8PadA = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8PadB = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8PadC = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8PadD = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8PadE = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8PadF = Allocation.createTyped(RsImageFilter.renderScript, u8PadType);
            this.u8HalfG = Allocation.createTyped(RsImageFilter.renderScript, frameType2);
            final Element i16vec = Element.I16(RsImageFilter.renderScript);
            final Type i16Type = Type.createXY(RsImageFilter.renderScript, i16vec, this.width / 2, this.height / 2);
            this.i16HalfA = Allocation.createTyped(RsImageFilter.renderScript, i16Type);
            this.i16HalfB = Allocation.createTyped(RsImageFilter.renderScript, i16Type);
            final Element c = Element.I16(RsImageFilter.renderScript);
            // The same two-cell padding, applied to the signed 16-bit buffers.
            final Type i16PadType = Type.createXY(RsImageFilter.renderScript, c, this.width / 2 + 2, this.height / 2 + 2);
            this.i16PadA = Allocation.createTyped(RsImageFilter.renderScript, i16PadType);
            this.i16PadB = Allocation.createTyped(RsImageFilter.renderScript, i16PadType);
            this.i16PadC = Allocation.createTyped(RsImageFilter.renderScript, i16PadType);
            this.i16PadD = Allocation.createTyped(RsImageFilter.renderScript, i16PadType);
            this.i16PadE = Allocation.createTyped(RsImageFilter.renderScript, i16PadType);
            final Element i32Vec = Element.I32(RsImageFilter.renderScript);
            final Type i32Type = Type.createXY(RsImageFilter.renderScript, i32Vec, this.width / 2, this.height / 2);
            this.i32HalfA = Allocation.createTyped(RsImageFilter.renderScript, i32Type);
            final Element u32Vec = Element.I32(RsImageFilter.renderScript);
            // Full-size int and unsigned byte frames; apart from inputFrame and scratchFrame these
            // are the only buffers that are not halved.
            final Type u32Type = Type.createXY(RsImageFilter.renderScript, u32Vec, this.width, this.height);
            final Element c2 = Element.U8(RsImageFilter.renderScript);
            final Type u8Type = Type.createXY(RsImageFilter.renderScript, c2, this.width, this.height);
            this.i32Frame = Allocation.createTyped(RsImageFilter.renderScript, u32Type);
            this.u8Frame = Allocation.createTyped(RsImageFilter.renderScript, u8Type);
        }
    }

    public void setFilterMode(final int filterMode) {
        this.filterMode = filterMode;
    }

    public byte[] process(final byte[] inputBytes, final int inputHeight, final int inputWidth) {
        // Returns the caller's own array, not a copy, and allocates nothing.
        if (this.filterMode == 0) {
            return inputBytes;
        }
        this.allocate(inputHeight, inputWidth);
        // Reads width*height bytes row by row from inputBytes, so the array must hold at least
        // that many.
        this.inputFrame.copy2DRangeFrom(0, 0, this.width, this.height, inputBytes);
        // Set before the task starts so that the kernel stages read this frame.
        RsImageFilter.scriptEngine.setInput(this.inputFrame);
        final FilterTask task = new FilterTask();
        task.height = this.height;
        task.width = this.width;
        // Any exception from execute or get, including one thrown inside doInBackground, is caught
        // here, and the method goes on to copy outputBytes as they stand.
        try {
            task.execute(this.filterMode);
            // get blocks the calling thread until doInBackground returns, which makes the
            // asynchronous task a synchronous call.
            task.get();
        }
        catch (Exception ex) {
		}
        // Returns a copy, so the caller's array is not changed when the next run overwrites
        // outputBytes.
        final byte[] results = new byte[this.outputBytes.length];
        System.arraycopy(this.outputBytes, 0, results, 0, this.outputBytes.length);
        return results;
    }

    /**
     * In mode 0 returns the given image; otherwise returns lastResult, the shared buffer from the
     * most recent run, which is null until a run has completed.
     */
    public byte[] selectOutput(final byte[] image) {
        byte[] result;
        if (this.filterMode == 0) {
            result = image;
        }
        else {
            result = this.lastResult;
        }
        return result;
    }

    /**
     * Carries the frame size into the background thread and runs the whole kernel chain there; the
     * filter mode arrives as the single argument to execute.
     */
    public class FilterTask extends AsyncTask<Integer, Integer, Integer> {
        public int height;
        public int width;

        private FilterTask() {
        }

        @Override
        public Integer doInBackground(final Integer... args) {
            // Full and half dimensions are set on each run because allocate may have changed them
            // since the previous frame.
            RsImageFilter.getScriptEngine().setHeight(this.height);
            RsImageFilter.getScriptEngine().setWidth(this.width);
            RsImageFilter.getScriptEngine().setHalfHeight(this.height / 2);
            RsImageFilter.getScriptEngine().setHalfWidth(this.width / 2);
            // threshold presets per filter mode
            if (args[0] == 2) {
                // Mode 2 preset; every preset uses base threshold 20 and keeps the second pair
                // below the first, here 25/35 for the first and 20/30 for the second.
                RsImageFilter.getScriptEngine().setFirstLowThreshold(25);
                RsImageFilter.getScriptEngine().setFirstHighThreshold(35);
                RsImageFilter.getScriptEngine().setSecondLowThreshold(20);
                RsImageFilter.getScriptEngine().setSecondHighThreshold(30);
                RsImageFilter.getScriptEngine().setBaseThreshold(20);
            }
            else if (args[0] == 3) {
                // Mode 3 raises both pairs by ten over mode 2, to 35/45 and 30/40.
                RsImageFilter.getScriptEngine().setFirstLowThreshold(35);
                RsImageFilter.getScriptEngine().setFirstHighThreshold(45);
                RsImageFilter.getScriptEngine().setSecondLowThreshold(30);
                RsImageFilter.getScriptEngine().setSecondHighThreshold(40);
                RsImageFilter.getScriptEngine().setBaseThreshold(20);
            }
            else if (args[0] == 4) {
                // Mode 4 preset: 45/55 for the first pair and 35/45 for the second.
                RsImageFilter.getScriptEngine().setFirstLowThreshold(45);
                RsImageFilter.getScriptEngine().setFirstHighThreshold(55);
                RsImageFilter.getScriptEngine().setSecondLowThreshold(35);
                RsImageFilter.getScriptEngine().setSecondHighThreshold(45);
                RsImageFilter.getScriptEngine().setBaseThreshold(20);
            }
            else {
                // Mode 1 and any value other than 2, 3 or 4 get the lowest preset, 20/30 and
                // 15/25.
                RsImageFilter.getScriptEngine().setFirstLowThreshold(20);
                RsImageFilter.getScriptEngine().setFirstHighThreshold(30);
                RsImageFilter.getScriptEngine().setSecondLowThreshold(15);
                RsImageFilter.getScriptEngine().setSecondHighThreshold(25);
                RsImageFilter.getScriptEngine().setBaseThreshold(20);
            }
            // Buffers are rebound on every run because allocate replaces all of them when the
            // frame size changes, and the kernel must not keep the old ones.
            RsImageFilter.getScriptEngine().setLookupTable(RsImageFilter.getLookupTable(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHistogram(RsImageFilter.getHistogram(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8A(RsImageFilter.getHalfU8A(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8B(RsImageFilter.getHalfU8B(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setFloatHalf(RsImageFilter.getFloatHalf(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU16HalfA(RsImageFilter.getU16HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8C(RsImageFilter.getHalfU8C(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8D(RsImageFilter.getHalfU8D(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI32HalfB(RsImageFilter.getI32HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8E(RsImageFilter.getHalfU8E(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8F(RsImageFilter.getHalfU8F(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8G(RsImageFilter.getHalfU8G(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8H(RsImageFilter.getHalfU8H(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setHalfU8I(RsImageFilter.getHalfU8I(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU16HalfD(RsImageFilter.getU16HalfD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU16HalfB(RsImageFilter.getU16HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU16HalfC(RsImageFilter.getU16HalfC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfA(RsImageFilter.getU8HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfB(RsImageFilter.getU8HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfC(RsImageFilter.getU8HalfC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfD(RsImageFilter.getU8HalfD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfE(RsImageFilter.getU8HalfE(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfF(RsImageFilter.getU8HalfF(RsImageFilter.this));
            // The row stride of the padded byte buffers is read from u8PadB and passed on
            // separately; all six share u8PadType, so one value serves each of them.
            RsImageFilter.getScriptEngine().setU8PadStride((int)RsImageFilter.getU8PadB(RsImageFilter.this).getStride());
            RsImageFilter.getScriptEngine().setU8PadA(RsImageFilter.getU8PadA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8PadB(RsImageFilter.getU8PadB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8PadC(RsImageFilter.getU8PadC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8PadD(RsImageFilter.getU8PadD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8PadE(RsImageFilter.getU8PadE(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8PadF(RsImageFilter.getU8PadF(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8HalfG(RsImageFilter.getU8HalfG(RsImageFilter.this));
            // Likewise the padded 16-bit stride is read from i16PadA, which shares i16PadType with
            // the other four padded 16-bit buffers.
            RsImageFilter.getScriptEngine().setI16PadStride((int)RsImageFilter.getI16PadA(RsImageFilter.this).getStride());
            RsImageFilter.getScriptEngine().setI16HalfA(RsImageFilter.getI16HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16HalfB(RsImageFilter.getI16HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16PadA(RsImageFilter.getI16PadA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16PadB(RsImageFilter.getI16PadB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16PadC(RsImageFilter.getI16PadC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16PadD(RsImageFilter.getI16PadD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI16PadE(RsImageFilter.getI16PadE(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI32HalfA(RsImageFilter.getI32HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setU8Frame(RsImageFilter.getU8Frame(RsImageFilter.this));
            RsImageFilter.getScriptEngine().setI32Frame(RsImageFilter.getI32Frame(RsImageFilter.this));
            // From here on the stage order matters: each compute step reads an allocation that an
            // earlier step filled, e.g. computeHalfU8B reads halfU8A after downsampleInput has
            // written it.
            RsImageFilter.getScriptEngine().initialize();
            RsImageFilter.getScriptEngine().prepareDownsample();
            // Input and output are the same allocation, so this stage writes its result in place
            // in halfU8A.
            RsImageFilter.getScriptEngine().downsampleInput(RsImageFilter.getHalfU8A(RsImageFilter.this), RsImageFilter.getHalfU8A(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeHalfU8B(RsImageFilter.getHalfU8A(RsImageFilter.this), RsImageFilter.getHalfU8B(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeU16HalfA(RsImageFilter.getHalfU8B(RsImageFilter.this), RsImageFilter.getU16HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().prepareHalfU8C();
            RsImageFilter.getScriptEngine().configureHalfU8C();
            // Reads u16HalfA, which computeU16HalfA has just filled from halfU8B.
            RsImageFilter.getScriptEngine().computeHalfU8C(RsImageFilter.getU16HalfA(RsImageFilter.this), RsImageFilter.getHalfU8C(RsImageFilter.this));
            RsImageFilter.getScriptEngine().resetHalfU8G();
            RsImageFilter.getScriptEngine().prepareHalfU8G();
            RsImageFilter.getScriptEngine().seedHalfU8G();
            RsImageFilter.getScriptEngine().configureHalfU8G();
            RsImageFilter.getScriptEngine().startHalfU8GIterations();
            // A fixed 15 passes, each advancing the kernel's iteration state before updating
            // halfU8G in place.
            for (int i = 0; i < 15; i++) {
                RsImageFilter.getScriptEngine().advanceHalfU8GIteration();
                RsImageFilter.getScriptEngine().iterateHalfU8G(RsImageFilter.getHalfU8G(RsImageFilter.this), RsImageFilter.getHalfU8G(RsImageFilter.this));
            }
            RsImageFilter.getScriptEngine().startHalfU8HIterations();
            // Twelve passes, each reading halfU8I and writing halfU8H, which computeU16HalfD then
            // reads.
            for (int i = 0; i < 12; i++) {
                RsImageFilter.getScriptEngine().advanceHalfU8HIteration();
                RsImageFilter.getScriptEngine().iterateHalfU8H(RsImageFilter.getHalfU8I(RsImageFilter.this), RsImageFilter.getHalfU8H(RsImageFilter.this));
            }
            RsImageFilter.getScriptEngine().computeU16HalfD(RsImageFilter.getHalfU8H(RsImageFilter.this), RsImageFilter.getU16HalfD(RsImageFilter.this));
            // Starts a second branch from halfU8A, the downsampled input, rather than from the
            // results just above.
            RsImageFilter.getScriptEngine().computeU8HalfA(RsImageFilter.getHalfU8A(RsImageFilter.this), RsImageFilter.getU8HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeU8HalfB(RsImageFilter.getU8HalfA(RsImageFilter.this), RsImageFilter.getU8HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().prepareU8HalfD();
            RsImageFilter.getScriptEngine().configureU8HalfDFirstPass();
            // Called twice with the same buffers, each time after a different configure call, so
            // the second pass sees what the first left behind.
            RsImageFilter.getScriptEngine().computeU8HalfD(RsImageFilter.getHalfU8I(RsImageFilter.this), RsImageFilter.getU8HalfD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().configureU8HalfDSecondPass();
            RsImageFilter.getScriptEngine().computeU8HalfD(RsImageFilter.getHalfU8I(RsImageFilter.this), RsImageFilter.getU8HalfD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().startU8HalfEIterations();
            // Ten passes into u8HalfE, closed by finishU8HalfEIterations.
            for (int i = 0; i < 10; i++) {
                RsImageFilter.getScriptEngine().advanceU8HalfEIteration();
                RsImageFilter.getScriptEngine().iterateU8HalfE(RsImageFilter.getHalfU8I(RsImageFilter.this), RsImageFilter.getU8HalfE(RsImageFilter.this));
            }
            RsImageFilter.getScriptEngine().finishU8HalfEIterations();
            RsImageFilter.getScriptEngine().prepareU8Pad();
            // Updates u8PadB in place; computeU8PadC, computeU8PadD, computeI16PadB and
            // computeI16PadC all read it afterwards.
            RsImageFilter.getScriptEngine().updateU8PadB(RsImageFilter.getU8PadB(RsImageFilter.this), RsImageFilter.getU8PadB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeU8PadC(RsImageFilter.getU8PadB(RsImageFilter.this), RsImageFilter.getU8PadC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeU8PadD(RsImageFilter.getU8PadB(RsImageFilter.this), RsImageFilter.getU8PadD(RsImageFilter.this));
            RsImageFilter.getScriptEngine().startU8PadFIterations();
            // Five passes from u8PadE into u8PadF.
            for (int i = 0; i < 5; i++) {
                RsImageFilter.getScriptEngine().advanceU8PadFIteration();
                RsImageFilter.getScriptEngine().iterateU8PadF(RsImageFilter.getU8PadE(RsImageFilter.this), RsImageFilter.getU8PadF(RsImageFilter.this));
            }
            // Works in place on u8HalfG; computeI16HalfA and computeI32HalfA both read the updated
            // buffer.
            RsImageFilter.getScriptEngine().updateU8HalfG(RsImageFilter.getU8HalfG(RsImageFilter.this), RsImageFilter.getU8HalfG(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeI16HalfA(RsImageFilter.getU8HalfG(RsImageFilter.this), RsImageFilter.getI16HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().updateI16PadA(RsImageFilter.getI16PadA(RsImageFilter.this), RsImageFilter.getI16PadA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeI16PadB(RsImageFilter.getU8PadB(RsImageFilter.this),RsImageFilter.getI16PadB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeI16PadC(RsImageFilter.getU8PadB(RsImageFilter.this), RsImageFilter.getI16PadC(RsImageFilter.this));
            RsImageFilter.getScriptEngine().startI16PadDIterations();
            // Five passes from i16PadE into i16PadD.
            for (int i = 0; i < 5; i++) {
                RsImageFilter.getScriptEngine().advanceI16PadDIteration();
                RsImageFilter.getScriptEngine().iterateI16PadD(RsImageFilter.getI16PadE(RsImageFilter.this), RsImageFilter.getI16PadD(RsImageFilter.this));
            }
            RsImageFilter.getScriptEngine().updateI16HalfB(RsImageFilter.getI16HalfB(RsImageFilter.this), RsImageFilter.getI16HalfB(RsImageFilter.this));
            RsImageFilter.getScriptEngine().computeI32HalfA(RsImageFilter.getU8HalfG(RsImageFilter.this), RsImageFilter.getI32HalfA(RsImageFilter.this));
            RsImageFilter.getScriptEngine().updateU8Frame(RsImageFilter.getU8Frame(RsImageFilter.this), RsImageFilter.getU8Frame(RsImageFilter.this));
            RsImageFilter.getScriptEngine().updateI32Frame(RsImageFilter.getI32Frame(RsImageFilter.this), RsImageFilter.getI32Frame(RsImageFilter.this));
            RsImageFilter.getScriptEngine().prepareOutputFrame();
            // The final stage reads the full-size inputFrame and writes scratchFrame, the only
            // allocation copied back to the host.
            RsImageFilter.getScriptEngine().computeOutputFrame(RsImageFilter.getInputFrame(RsImageFilter.this), RsImageFilter.getScratchFrame(RsImageFilter.this));
            // Copies width*height bytes into outputBytes, overwriting the array that lastResult
            // and every outputQueue entry point to.
            RsImageFilter.getScratchFrame(RsImageFilter.this).copy2DRangeTo(0, 0, this.width, this.height, RsImageFilter.getOutputBytes(RsImageFilter.this));
            RsImageFilter.outputQueue.add(RsImageFilter.getOutputBytes(RsImageFilter.this));
            RsImageFilter.this.lastResult = RsImageFilter.getOutputBytes(RsImageFilter.this);
            // process does not read this return value and takes the result from outputBytes
            // instead.
            return 0;
        }// doInBackground()
    }// class FilterTask


    /**
     * @return the u8HalfG
     */
    public static Allocation getU8HalfG(final RsImageFilter filter) {
        return filter.u8HalfG;
    }

    /**
     * @return the u16HalfD
     */
    public static Allocation getU16HalfD(final RsImageFilter filter) {
        return filter.u16HalfD;
    }

    /**
     * @return the halfU8H
     */
    public static Allocation getHalfU8H(final RsImageFilter filter) {
        return filter.halfU8H;
    }

    /**
     * @return the halfU8I
     */
    public static Allocation getHalfU8I(final RsImageFilter filter) {
        return filter.halfU8I;
    }

    /**
     * @return the halfU8G
     */
    public static Allocation getHalfU8G(final RsImageFilter filter) {
        return filter.halfU8G;
    }

    /**
     * @return the halfU8F
     */
    public static Allocation getHalfU8F(final RsImageFilter filter) {
        return filter.halfU8F;
    }

    /**
     * @return the halfU8E
     */
    public static Allocation getHalfU8E(final RsImageFilter filter) {
        return filter.halfU8E;
    }

    /**
     * @return the floatHalf
     */
    public static Allocation getFloatHalf(final RsImageFilter filter) {
        return filter.floatHalf;
    }

    /**
     * @return the u16HalfA
     */
    public static Allocation getU16HalfA(final RsImageFilter filter) {
        return filter.u16HalfA;
    }

    /**
     * @return the halfU8C
     */
    public static Allocation getHalfU8C(final RsImageFilter filter) {
        return filter.halfU8C;
    }

    /**
     * @return the halfU8D
     */
    public static Allocation getHalfU8D(final RsImageFilter filter) {
        return filter.halfU8D;
    }

    /**
     * @return the u16HalfB
     */
    public static Allocation getU16HalfB(final RsImageFilter filter) {
        return filter.u16HalfB;
    }

    /**
     * @return the u16HalfC
     */
    public static Allocation getU16HalfC(final RsImageFilter filter) {
        return filter.u16HalfC;
    }

    /**
     * @return the halfU8A
     */
    public static Allocation getHalfU8A(final RsImageFilter filter) {
        return filter.halfU8A;
    }

    /**
     * @return the halfU8B
     */
    public static Allocation getHalfU8B(final RsImageFilter filter) {
        return filter.halfU8B;
    }

    /**
     * @return the i32HalfA
     */
    public static Allocation getI32HalfA(final RsImageFilter filter) {
        return filter.i32HalfA;
    }


    /**
     * @return the i32HalfB
     */
    public static Allocation getI32HalfB(final RsImageFilter filter) {
        return filter.i32HalfB;
    }

    /**
     * @return the u8Frame
     */
    public static Allocation getU8Frame(final RsImageFilter filter) {
        return filter.u8Frame;
    }

    /**
     * @return the i32Frame
     */
    public static Allocation getI32Frame(final RsImageFilter filter) {
        return filter.i32Frame;
    }

	/**
	 * @return the inputFrame
	 */
	public static Allocation getInputFrame(final RsImageFilter filter) {
		return filter.inputFrame;
	}

	/**
	 * @return the scratchFrame
	 */
	public static Allocation getScratchFrame(final RsImageFilter filter) {
		return filter.scratchFrame;
	}


    /**
     * Returns the shared host buffer itself; FilterTask writes into it and process copies out of
     * it.
     */
    public static byte[] getOutputBytes(final RsImageFilter filter) {
        return filter.outputBytes;
    }

    /**
     * @return the lookupTable
     */
    public static Histogram getLookupTable(final RsImageFilter filter) {
        return filter.lookupTable;
    }

    /**
     * @return the histogram
     */
    public static Allocation getHistogram(final RsImageFilter filter) {
        return filter.histogram;
    }
    /**
     * The six padded byte buffers share one type, (width/2+2) by (height/2+2).
     */
    public static Allocation getU8PadA(final RsImageFilter filter) {
        return filter.u8PadA;
    }
    public static Allocation getU8PadB(final RsImageFilter filter) {
        return filter.u8PadB;
    }
    public static Allocation getU8PadC(final RsImageFilter filter) {
        return filter.u8PadC;
    }
    public static Allocation getU8PadD(final RsImageFilter filter) {
        return filter.u8PadD;
    }
    public static Allocation getU8PadE(final RsImageFilter filter) {
        return filter.u8PadE;
    }
    public static Allocation getU8PadF(final RsImageFilter filter) {
        return filter.u8PadF;
    }

    /**
     * Signed 16-bit buffers at half size, created from i16Type.
     */
    public static Allocation getI16HalfA(final RsImageFilter filter) {
        return filter.i16HalfA;
    }
    public static Allocation getI16HalfB(final RsImageFilter filter) {
        return filter.i16HalfB;
    }


    /**
     * Padded signed 16-bit buffers; i16PadA also supplies the stride passed to the kernel.
     */
    public static Allocation getI16PadA(final RsImageFilter filter) {
        return filter.i16PadA;
    }
    public static Allocation getI16PadB(final RsImageFilter filter) {
        return filter.i16PadB;
    }
    public static Allocation getI16PadC(final RsImageFilter filter) {
        return filter.i16PadC;
    }
    public static Allocation getI16PadD(final RsImageFilter filter) {
        return filter.i16PadD;
    }
    public static Allocation getI16PadE(final RsImageFilter filter) {
        return filter.i16PadE;
    }



    /**
     * Half-size unsigned byte buffers, all created from frameType2.
     */
    public static Allocation getU8HalfA(final RsImageFilter filter) {
        return filter.u8HalfA;
    }
    public static Allocation getU8HalfB(final RsImageFilter filter) {
        return filter.u8HalfB;
    }
    public static Allocation getU8HalfC(final RsImageFilter filter) {
        return filter.u8HalfC;
    }
    public static Allocation getU8HalfD(final RsImageFilter filter) {
        return filter.u8HalfD;
    }
    public static Allocation getU8HalfE(final RsImageFilter filter) {
        return filter.u8HalfE;
    }
    public static Allocation getU8HalfF(final RsImageFilter filter) {
        return filter.u8HalfF;
    }
}// class RsImageFilter
