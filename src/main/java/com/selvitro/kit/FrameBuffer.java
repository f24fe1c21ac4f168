/*
 * Keeps a rolling list of at most 100 single-frame samples cut from raw images, shared through a
 * static instance, and copies them into a SampleBuffer on demand.
 */
package com.selvitro.kit;

import java.util.ArrayList;
import java.util.Date;

public class FrameBuffer
{

    public ArrayList<RecordedSignal.Sample> frames = new ArrayList<>();

    public static FrameBuffer instance = new FrameBuffer();

    public static FrameBuffer getInstance()
    {
        return instance;
    }

    public FrameBuffer()
    {

    }

    public void clear()
    {
        frames.clear();
    }

    public RecordedSignal.SampleBuffer snapshot()
    {
        RecordedSignal.SampleBuffer buffer = new RecordedSignal.SampleBuffer();

        for (int i=0; i<frames.size(); i++)
            buffer.add(frames.get(i));

        return buffer;
    }

    public void addFrame(RawImage image, int frame)
    {
        // Out-of-range indexes are clamped to 0..count-1.
        if (frame < 0) frame = 0;
        else if (frame >= (image.imagingSetting.gainTable.count-1)) frame = image.imagingSetting.gainTable.count - 1;

        // Frames lie end to end, itemSize bytes each, e.g. itemSize 512 and frame 3 copy bytes
        // 1536..2047.
        int frameSize = image.imagingSetting.gainTable.itemSize;
        byte [] pixels = new byte[frameSize];

        System.arraycopy(image.rawData, frameSize*frame, pixels, 0, frameSize);

        Date date = image.captureTime;

        RecordedSignal.Sample sample = new RecordedSignal.Sample(pixels, frame, date);

        frames.add(sample);

        // Drops the oldest sample once a 101st arrives, keeping the newest 100.
        if (frames.size() > 100)
        {
            frames.remove(0);
        }
    }

}
