/*
 * Combines image frames of height × width bytes. The five-argument constructor sizes every buffer
 * and builds the sample table once, and blendFrames then averages each centre pixel with
 * interpolated pixels of two other frames. Separately, rotateFrame resamples a frame along a slant
 * into rotatedBuffer, buildMask paints a tapered diagonal band into maskBuffer, and applyMask
 * overlays the two on a base frame. Each method returns the same shared buffer on every call.
 */
package com.selvitro.kit;

/**
 * Precomputes, for each output pixel, where to sample two source frames along a slanted line, then
 * blends those samples with the centre frame.
 */
public class SpatialCompounder {
    /**
     * rowA or rowB is -1 when that source is unused, and mode counts the sources in use plus one:
     * 1 none, 2 one, 3 both.
     */
    public class ScanSample {
        public int mode;

        public int rowA;
        public int colA;
        public int weightA;
        public int rowB;
        public int colB;
        public int weightB;
        public int scale;
        public int offsetA;
        public int offsetB;
    };

    /**
     * Offset and angle of the last buildMask call, used to skip rebuilding an unchanged mask; both
     * start at zero.
     */
    public float lastOffset;
    public int lastAngle;
    public int height = 0;
    public int width = 0;
    public float linePitch = 0;
    /**
     * Slant in radians for buildSampleTable; rotateFrame and buildMask take their own angle in
     * degrees.
     */
    public float angle = 0;
    public float sampleSpacing = 0;
    public ScanSample[] samples;
    public byte[] rotatedBuffer;
    public byte[] maskBuffer;
    public byte[] finalBuffer;
    public byte[] blendedOutput;

    /**
     * Allocates nothing: samples and the buffers stay null, and the other methods need them sized
     * height × width first.
     */
    public SpatialCompounder() {
    }

    /**
     * For pixel (row, col) the source column is col / cos(angle), rounded, and the source rows are
     * row + y and row − y, with y = col × sampleSpacing × tan(angle) / linePitch. With y = 2.25
     * the fraction 0.25 gives weightA 32 − 8 = 24 and weightB 8.
     */
    public void buildSampleTable()
    {
        int sourceRowOffset = 16;

        int i = 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                float x = col * sampleSpacing;
                float y = x * (float)Math.tan(angle) / linePitch;
                float yy = 32 - (int)((y - (int)y) * 32);
                float x2 = x / (float)Math.cos(angle) / sampleSpacing;

                int sx = (int)(x2 + 0.5f) + 0;

                int sy1 = (int)(row + y);
                int sy = (int)(row - y);

                int mode = 0;
                int offsetA = 0;
                int offsetB = 0;

                // A source column outside the frame disables both sources, leaving only the
                // centre.
                if(sx >= width || sx < 0)
                {
                    mode = 1;
                    sy1 = -1; // disabled
                    sy = -1; // disabled
                    offsetA = 0;
                    offsetB = 0;
                }
                else
                {
                    mode = 2;

                    // The row must lie below height − 1 because blending also reads the row
                    // beneath it.
                    if(sy1 >= 0 && sy1 < height - 1)
                    {
                        mode++;

                        // The weight tapers toward the edges: with height 100, row 50 gets 16, row
                        // 5 gets 5 and row 90 gets 100 − 1 − 90 = 9.
                        if(sy1 >= 16 && sy1 < height - 16)
                            offsetA = sourceRowOffset;
                        else if(sy1 < 16)
                            offsetA = sy1;
                        else
                            offsetA = height - 1 - sy1;
                    }
                    else
                        sy1 = -1;

                    if(sy >= 0 && sy < height - 1)
                    {
                        if(sy >= 16 && sy < height - 16)
                            offsetB = sourceRowOffset;
                        else if(sy < 16)
                            offsetB = sy;
                        else
                            offsetB = height - 1 - sy;
                    }
                    else
                    {
                        mode--;
                        sy = -1;
                    }
                }

                samples[i] = new ScanSample();

                samples[i].rowA = sy1;
                samples[i].colA = sx;
                samples[i].weightA = (int)yy;
                samples[i].rowB = sy;
                samples[i].colB = sx;
                samples[i].weightB = (int)(32 - yy);
                samples[i].mode = mode;
                samples[i].scale = 16;
                samples[i].offsetA = offsetA;
                samples[i].offsetB = offsetB;

                i++;
            }
        }
    }

    /**
     * samples and blendedOutput are sized before buildSampleTable, which fills samples in place.
     */
    public SpatialCompounder(int height_, int width_, float linePitch_, float angle_, float spacing)
    {
        height = height_;
        width = width_;
        linePitch = linePitch_;
        angle = angle_;
        sampleSpacing = spacing;
        int bufferSize = height * width;
        blendedOutput = new byte[bufferSize];
        samples = new ScanSample[bufferSize];
        buildSampleTable();

        bufferSize = height * width;
        rotatedBuffer = new byte[bufferSize];
        maskBuffer = new byte[bufferSize];
        finalBuffer = new byte[bufferSize];
    }

    /**
     * Each pixel is the weighted mean of the centre (weight scale, 16) and the interpolated rows of
     * frame0 and frame1 (weights offsetA and offsetB). Centre 100 with A 200 at weight 16 gives
     * (1600 + 3200) / 32 = 150. The divisor is never below 16. Every call returns the same buffer.
     */
    public byte[] blendFrames(byte[] frame0, byte[] centre, byte[] frame1)
    {
        int i = 0;
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int weight = centre[i] & 0xff;

                int value = 0;
                int sum = weight * samples[i].scale;
                int sum2 = samples[i].scale;
                if(samples[i].rowA >= 0)
                {
                    int sx = samples[i].colA;
                    int sy = samples[i].rowA;
                    // p1 and p2 are vertically adjacent and weightA/32 goes to rowA; the table
                    // keeps rowA below height − 1, so the second read stays inside the frame.
                    int p1 = frame0[sy * width + sx] & 0xff;
                    int p2 = frame0[(sy + 1) * width + sx] & 0xff;
                    value = samples[i].weightA * p1 + (32 - samples[i].weightA) * p2;
                    value /= 32;
                    if(value > 255)
                        value = 255;
                    sum += value * samples[i].offsetA;
                    sum2 = samples[i].scale + samples[i].offsetA;
                }
                if(samples[i].rowB >= 0)
                {
                    int sx = samples[i].colB;
                    int sy = samples[i].rowB;
                    int p1 = frame1[sy * width + sx] & 0xff;
                    int p2 = frame1[(sy + 1) * width + sx] & 0xff;
                    value = samples[i].weightB * p1 + (32 - samples[i].weightB) * p2;
                    value /= 32;
                    if(value > 255)
                        value = 255;
                    sum += value * samples[i].offsetB;
                    sum2 += samples[i].offsetB;
                }

                sum /= sum2;

                if (sum > 255)
                    sum = 255;
                blendedOutput[i] = (byte)(sum & 0xff);

                i++;
            }

        return blendedOutput;
    }

    public byte[] rotateFrame(byte[] frame, int angle)
    {
        // angle is in degrees. Each output column steps 1/cos in x and spacing*tan/linePitch in y
        // through the source, taking the nearest pixel, or zero outside the frame.
        float radAngle = angle / 180f * (float) Math.PI;

        // At 60° dx is 2, so output column x reads source column about 2x and the right half of
        // each row is zero. The angle parameter hides the radian field of the same name.
        float dx = 1 / (float)Math.cos(radAngle);
        float dy = 1 * sampleSpacing * (float)Math.tan(radAngle) / linePitch;

        float xx = 0;
        float yy = 0;

        int out = 0;

        for(int y = 0; y < height; y++)
        {
            yy = y;
            // Every row restarts at source column 0 and at its own row, so all rows share the same
            // slant.
            xx = 0;

            for(int x = 0; x < width; x++)
            {
                int sx = (int)(xx + 0.5f);
                int sy = (int)(yy + 0.5f);
                if (sx >= 0 && sx < this.width && sy >= 0 && sy < this.height)
                    rotatedBuffer[out] = frame[sy * width + sx];
                else
                    rotatedBuffer[out] = 0;

                xx += dx;
                yy += dy;

                out++;
            }
        }

        return rotatedBuffer;
    }

    public void buildMask(float offset, int angle)
    {
        int i;

        if(lastOffset == offset && lastAngle == angle)
            return;

        lastOffset = offset;
        lastAngle = angle;

        for(i = 0; i < width * height; i++)
            maskBuffer[i] = 0;

        // Outside −76° to −50° the mask stays all zero, so applyMask copies base unchanged.
        if(angle < -76 || angle > -50)
            return;

        // i2 is the complementary angle, 14° to 40°, and dx the column shift per row.
        int i2 = angle + 90;

        float dx = linePitch * (float)Math.tan(i2 / 180f * (float) Math.PI) / sampleSpacing;

        // Column of the mask line on the first row; it moves by dx per row.
        float yy = -(offset + height / 2f * linePitch) / linePitch * dx;
        int minIntensity = 16;
        int half = 24;
        int left;
        int right;
        // Each row gets 16 on columns sx − 24 to sx + 24, then ramps from 15 down to 1 outward:
        // with sx 100, columns 76 to 124 hold 16, column 75 holds 15 and column 61 holds 1. The
        // clamps and bounds checks keep every write inside the row.
        for(int y = 0; y < height; y++)
        {
            i = y * width;

            int sx = (int)(yy + 0.5);
            if(sx >= 0 && sx < width)
                maskBuffer[i + sx] = (byte)minIntensity;

            left = sx - half;
            if(left <= 0)
                left = 0;

            right = sx + half;
            if(right >= width)
                right = width - 1;

            for(int x = left; x <= right; x++)
                maskBuffer[i + x] = (byte)(minIntensity & 0xff);

            int intensity = minIntensity;
            for(int x = left; x >= 0; x--)
            {
                if(intensity <= 0)
                    break;

                if(x < width)
                    maskBuffer[i + x] = (byte)(intensity & 0xff);
                intensity--;
            }

            intensity = minIntensity;
            for(int x = right; x < width; x++)
            {
                if(intensity <= 0)
                    break;

                if(x >= 0)
                    maskBuffer[i + x] = (byte)(intensity & 0xff);
                intensity--;
            }
            yy += dx;
        }
    }

    /**
     * Reads rotatedBuffer and maskBuffer, so rotateFrame and buildMask must have run for the
     * current frame; a zero mask entry copies the base pixel.
     */
    public byte[] applyMask(byte[] base)
    {
        int i;
        int value = 0;
        int maskValue = 0;

        if(base == null || maskBuffer == null || rotatedBuffer == null)
            return null;

        for(i = 0; i < width * height; i++)
        {
            maskValue = maskBuffer[i];

            if(maskValue == 0)
            {
                finalBuffer[i] = (byte)(base[i] & 0xff);
                continue;
            }

            // Mask values never exceed 16, so value/16 stays within 0 to 255. Mask 16 keeps a
            // rotated 200, and mask 8 gives 100. The larger of this and base wins.
            value = (int)((maskValue & 0xff) * (rotatedBuffer[i] & 0xff));
            value = (value / 16) & 0xff;
            if(value > (base[i] & 0xff))
                finalBuffer[i] = (byte)(value & 0xff);
            else
                finalBuffer[i] = (byte)(base[i] & 0xff);
        }

        return finalBuffer;
    }
}
