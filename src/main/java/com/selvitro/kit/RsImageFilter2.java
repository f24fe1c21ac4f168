package com.selvitro.kit;

import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * Runs FilterScript over a single-channel 8-bit image through RenderScript. setRenderScript must
 * be called before filter.
 */
public class RsImageFilter2 {
    private RenderScript renderScript = null;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private FilterScript intrinsicFilter = null;
    private int width;
    private int height;
    private int bufferWidth;
    private int bufferHeight;

    /**
     * These static accessors give the inner task access to the outer fields.
     */
    public static RenderScript getRenderScript(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.renderScript;
    }

    public static Allocation getInputAllocation(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.inputAllocation;
    }

    public static Allocation getOutputAllocation(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.outputAllocation;
    }

    public static int getWidth(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.width;
    }

    public static FilterScript getFilter(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.intrinsicFilter;
    }

    public static int getHeight(RsImageFilter2 rsImageFilter2) {
        return rsImageFilter2.height;
    }

    public static Allocation setInputAllocation(RsImageFilter2 rsImageFilter2, Allocation allocation) {
        rsImageFilter2.inputAllocation = allocation;
        return allocation;
    }

    public static Allocation setOutputAllocation(RsImageFilter2 rsImageFilter2, Allocation allocation) {
        rsImageFilter2.outputAllocation = allocation;
        return allocation;
    }

    /**
     * The filter is created only once, so a later RenderScript does not replace the script bound
     * to the first one.
     */
    public void setRenderScript(RenderScript renderScript) {
        this.renderScript = renderScript;
        createFilter();
    }

    /**
     * Blocks until the background task finishes. Any failure is swallowed, and the result then
     * holds the unfiltered copy made by setInput. i3 and i4 feed the script's width and last row;
     * i and i2 size the buffers.
     */
    public byte[] filter(byte[] bArr, int i, int i2, int i3, int i4) {
        this.width = i3;
        this.height = i4;
        this.bufferWidth = i;
        this.bufferHeight = i2;
        FilterTask filterTask = new FilterTask();
        filterTask.setInput(bArr, this.bufferWidth, this.bufferHeight);
        try {
            filterTask.execute(0);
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

        /**
         * The output starts as a copy of the first w * h bytes, so image must hold at least that
         * many bytes.
         */
        public void setInput(byte[] image, int w, int h) {
            this.input = image;
            this.height = w;
            this.width = h;
            this.output = new byte[this.height * this.width];
            System.arraycopy(this.input, 0, this.output, 0, this.height * this.width);
        }

        public byte[] getOutput() {
            return this.output;
        }

        @Override
        public Integer doInBackground(Integer... params) {
            try {
                // New allocations are created on every run and stored on the outer object,
                // replacing the previous ones.
                Type build = Type.createXY(getRenderScript(RsImageFilter2.this), Element.U8(getRenderScript(RsImageFilter2.this)), this.width, this.height);
                setInputAllocation(RsImageFilter2.this, Allocation.createTyped(getRenderScript(RsImageFilter2.this), build));
                setOutputAllocation(RsImageFilter2.this, Allocation.createTyped(getRenderScript(RsImageFilter2.this), build));
                getInputAllocation(RsImageFilter2.this).copy2DRangeFrom(0, 0, this.width, this.height, this.input);
                getFilter(RsImageFilter2.this).setWidth(getWidth(RsImageFilter2.this));
                // The last row index is height - 1; a height of 100 gives 99.
                getFilter(RsImageFilter2.this).setLastRow(getHeight(RsImageFilter2.this) - 1);
                getFilter(RsImageFilter2.this).apply(getInputAllocation(RsImageFilter2.this), getOutputAllocation(RsImageFilter2.this));
                getOutputAllocation(RsImageFilter2.this).copy2DRangeTo(0, 0, this.width, this.height, this.output);
            } catch (Exception e) {
                return 0;
            }
            return 0;
        }
    }

    private void createFilter() {
        if (this.intrinsicFilter == null) {
            this.intrinsicFilter = new FilterScript(this.renderScript);
        }
    }
}
