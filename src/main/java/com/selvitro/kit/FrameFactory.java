/*
 * Wraps caller-supplied pixel data and sizes in frame objects by plain field assignment; arrays
 * are stored as given, not copied, so the frame and the caller share them.
 */
package com.selvitro.kit;

public class FrameFactory
{
    /**
     * Generates instance of RawImage that wraps raw pixel bytes.
     */
    public static RawImage createRawFrame(byte[] srcBytes, int srcWidth, int srcHeight)
    {
        ImageFrame result = null;

        result = new ImageFrame();

        result.rawData = srcBytes;
        result.width = srcWidth;
        result.height = srcHeight;

        return result;
    }

    /**
     * Generates instance of RawImage that wraps raw pixel bytes.
     */
    public static RawImage createLinearFrame(byte[] index, float scale,
                                             int width1, int height1, int stride, int levelCount,
                                             byte[] samples, int sampleWidth, int sampleHeight)
    {
        // samples with its width and height become the frame's primary rawData, while index with
        // width1, height1, stride and levelCount fill the secondary data2 fields.
        SampleFrame result = null;

        result = new SampleFrame();

        result.rawData = samples;
        result.width = sampleWidth;
        result.height = sampleHeight;
        result.scale = scale;
        result.data2 = index;
        result.width2 = width1;
        result.height2 = height1;
        result.stride = stride;
        result.channels = levelCount;

        return result;
    }

    /**
     * Generates instance of RawImage that wraps raw pixel bytes.
     */
    public static RawImage createConvexFrame(byte[] index, float scale,
                                             int width1, int height1, int stride, int levelCount,
                                             byte[] samples, int sampleWidth, int sampleHeight)
    {
        // Fills exactly the same fields as createLinearFrame; only the returned ConvexFrame type
        // tells the two apart.
        ConvexFrame result = null;

        result = new ConvexFrame();

        result.rawData = samples;
        result.width = sampleWidth;
        result.height = sampleHeight;
        result.scale = scale;
        result.data2 = index;
        result.width2 = width1;
        result.height2 = height1;
        result.stride = stride;
        result.channels = levelCount;

        return result;
    }
}
