/*
 * Runs FilterScript's speckle filter over one 8-bit frame on an AsyncTask and hands back the
 * result. setRenderScript must be called first, since it creates the FilterScript; without it, the
 * task's script calls fail and filter returns the unfiltered copy. filter stores mode, level and
 * size on the runner. A new FilterTask then copies the input, builds two U8 allocations, runs the
 * script from one into the other and copies the result back.
 */
package com.selvitro.kit;

import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

public class FilterScriptRunner {
    private RenderScript renderScript = null;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private FilterScript filterScript = null;
    private int mode;
    private int level;
    private int bufferWidth;
    private int bufferHeight;

    /**
     * These static accessors are how the inner FilterTask reads and replaces the runner's fields.
     */
    public static RenderScript getRenderScript(FilterScriptRunner runner) {
        return runner.renderScript;
    }

    public static Allocation getInputAllocation(FilterScriptRunner runner) {
        return runner.inputAllocation;
    }

    public static Allocation getOutputAllocation(FilterScriptRunner runner) {
        return runner.outputAllocation;
    }

    public static int getMode(FilterScriptRunner runner) {
        return runner.mode;
    }

    public static FilterScript getFilter(FilterScriptRunner runner) {
        return runner.filterScript;
    }

    public static int getLevel(FilterScriptRunner runner) {
        return runner.level;
    }

    public static Allocation setInputAllocation(FilterScriptRunner runner, Allocation allocation) {
        runner.inputAllocation = allocation;
        return allocation;
    }

    public static Allocation setOutputAllocation(FilterScriptRunner runner, Allocation allocation) {
        runner.outputAllocation = allocation;
        return allocation;
    }

    public void setRenderScript(RenderScript renderScript) {
        this.renderScript = renderScript;
        // The filter is created only on the first call; a later call replaces the RenderScript but
        // keeps that first filter.
        createFilter();
    }

    /**
     * Blocks until the background task finishes. Any failure is swallowed, and the result then
     * holds the unfiltered copy made by setInput. mode and level go to the script; width and height
     * size the buffers.
     */
    public byte[] filter(byte[] image, int width, int height, int mode, int level) {
        this.mode = mode;
        this.level = level;
        this.bufferWidth = width;
        this.bufferHeight = height;
        // A fresh task is needed for each call, because an AsyncTask can be executed only once.
        FilterTask filterTask = new FilterTask();
        filterTask.setInput(image, this.bufferWidth, this.bufferHeight);
        try {
            filterTask.execute(0);
            // get waits for doInBackground to finish, so filter blocks its caller for the whole
            // run.
            filterTask.get();
        } catch (Exception unused) {
        }
        return filterTask.getOutput();
    }

    public class FilterTask extends AsyncTask<Integer, Integer, Integer> {
        private byte[] input;
        private byte[] output;
        private int width;
        private int height;

        private FilterTask() {
        }

        public void setInput(byte[] image, int w, int h) {
            this.input = image;
            this.height = w;
            this.width = h;
            // Output starts as a copy of the first w * h input bytes, so it still holds the
            // unfiltered frame if a script step fails. An input shorter than w * h throws here,
            // outside filter's try, so the exception reaches filter's caller.
            this.output = new byte[this.height * this.width];
            System.arraycopy(this.input, 0, this.output, 0, this.height * this.width);
        }

        public byte[] getOutput() {
            return this.output;
        }

        @Override
        public Integer doInBackground(Integer... params) {
            try {
                Type build = Type.createXY(getRenderScript(FilterScriptRunner.this), Element.U8(getRenderScript(FilterScriptRunner.this)), this.width, this.height);
                // The allocations are stored on the runner and replaced on every call.
                setInputAllocation(FilterScriptRunner.this, Allocation.createTyped(getRenderScript(FilterScriptRunner.this), build));
                setOutputAllocation(FilterScriptRunner.this, Allocation.createTyped(getRenderScript(FilterScriptRunner.this), build));
                getInputAllocation(FilterScriptRunner.this).copy2DRangeFrom(0, 0, this.width, this.height, this.input);
                getFilter(FilterScriptRunner.this).setMode(getMode(FilterScriptRunner.this));
                // The script takes the level 1..4 as 0..3.
                getFilter(FilterScriptRunner.this).setLevelIndex(getLevel(FilterScriptRunner.this) - 1);
                getFilter(FilterScriptRunner.this).apply(getInputAllocation(FilterScriptRunner.this), getOutputAllocation(FilterScriptRunner.this));
                // Output is overwritten only when every step above has succeeded.
                getOutputAllocation(FilterScriptRunner.this).copy2DRangeTo(0, 0, this.width, this.height, this.output);
            } catch (Exception e) {
                // The task's result is 0 either way; only the contents of output show whether
                // filtering happened.
                return 0;
            }
            return 0;
        }
    }

    private void createFilter() {
        if (this.filterScript == null) {
            this.filterScript = new FilterScript(this.renderScript);
        }
    }
}
