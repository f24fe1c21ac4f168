/*
 * Turns an incoming image frame into a recorded-signal frame that also holds a snapshot from the
 * shared FrameBuffer. It also keeps a bounded list of timestamped byte samples that can be drawn
 * as a greyscale strip. fromFrame copies the frame fields, hands the source to FrameBuffer and
 * stores its snapshot. SampleBuffer keeps the newest 100 samples, and getTimestampAt and toBitmap
 * address them as right-aligned slots of a 100-wide window.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class RecordedSignal extends RawImage {
    public SampleBuffer samples;
    public int index;

    @Override
    public boolean isRecordedSignal() {
        return true;
    }

    /**
     * Returns null for a null source and for Doppler, colour-flow or power-flow frames, and
     * returns the source itself, cast, when it already is a recorded signal. Enhanced frames
     * become an ExtendedFrame so their gain, contrast, brightness and sharpness can be carried
     * over.
     */
    public static RecordedSignal fromFrame(RawImage source, int frameIndex) {
        RecordedSignal result;

        if (source == null) {
            return null;
        }
        if (source.isRecordedSignal()) {
            return (RecordedSignal)source;
        }
        if (source.isDoppler() || source.isColorFlow() || source.isPowerFlow()) {
            return null;
        }
        if (!source.isEnhanced()) {
            result = new RecordedSignal();
        } else {
            result = new ExtendedFrame();
        }

        result.rawData = source.rawData;
        result.height = source.height;
        result.width = source.width;
        result.depth = source.depth;
        result.captureTime = source.captureTime;
        result.index = frameIndex;

        FrameBuffer buffer = FrameBuffer.getInstance();
        // The frame is added before snapshot is called, so samples reflects the buffer after this
        // frame went in.
        buffer.addFrame(source, frameIndex);
        result.samples = buffer.snapshot();

        if (source.isEnhanced()) {
            ExtendedFrame ext = (ExtendedFrame)result;
            EnhancedImage srcExt = (EnhancedImage)source;
            ext.gain = srcExt.gain;
            ext.contrast = srcExt.contrast;
            ext.brightness = srcExt.brightness;
            ext.sharpness = srcExt.sharpness;
        }

        return result;
    }

    public static class Sample {
        public Date timestamp;
        public int channel;
        public byte[] data;

        public Sample(byte[] data, int channel, Date timestamp) {
            this.timestamp = timestamp;
            this.channel = channel;
            this.data = data;
        }

        public Date getTimestamp() {
            return this.timestamp;
        }

        public byte[] getData() {
            return this.data;
        }

        public int getChannel() {
            return this.channel;
        }
    }

    public static class SampleBuffer {
        public static final int CAPACITY = 100;
        public ArrayList<Sample> items;

        public SampleBuffer() {
            this.items = new ArrayList<>();
        }

        /**
         * Adding the 101st sample drops the oldest, so the list never holds more than CAPACITY
         * items.
         */
        public void add(Sample sample) {
            this.items.add(sample);
            if (this.items.size() > CAPACITY) {
                this.items.remove(0);
            }
        }

        public ArrayList<Sample> getItems() {
            return this.items;
        }

        public Date getTimestampAt(int index) {
            // Positions are 1-based with the newest sample at 100: with 40 samples offset is 61,
            // so 61 gives the oldest and 100 the newest. Below 61 the result is null, and above
            // 100 get runs past the list and throws.
            int offset = 100 - this.items.size() + 1;
            if (index < offset) {
                return null;
            }
            return this.items.get(index - offset).getTimestamp();
        }

        // Builds a 100x512 grayscale image, one column per sample, right-aligned
        public Bitmap toBitmap() {
            int height = 512;
            int[] pixels = new int[height * 100];

            int startOffset;
            // With fewer than 100 samples the left columns keep the value 0, a fully transparent
            // pixel; with 30 samples columns 0..69 stay empty.
            if (this.items.size() < CAPACITY) {
                startOffset = 100 - this.items.size();
            } else {
                startOffset = 0;
            }

            for (int col = startOffset; col < 100; col++) {
                Sample sample = this.items.get(col - startOffset);
                // Each sample's data needs at least 512 bytes, one per row.
                byte[] data = sample.getData();

                for (int row = 0; row < height; row++) {
                    int value = data[row] & 0xFF;
                    // A byte value v becomes opaque grey with v in red, green and blue, so 0x80
                    // gives 0xFF808080.
                    int pixel = 0xFF000000 | (value << 16) | (value << 8) | value;
                    pixels[row * 100 + col] = pixel;
                }
            }

            return Bitmap.createBitmap(pixels, 100, height, Bitmap.Config.ARGB_8888);
        }
    }
}
