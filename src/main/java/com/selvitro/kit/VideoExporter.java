/*
 * Encodes a run of frames supplied by a RecorderCallback into an H.264 MP4 file in the app's
 * external Movies directory, on an AsyncTask started on the thread pool. For each frame the
 * background thread publishes progress; the UI thread then asks the callback for a bitmap and
 * hands it over through a one-slot BitmapHolder. The background thread converts that bitmap to YUV
 * 4:2:0 and queues it on a MediaCodec. drainEncoder moves encoded output into a MediaMuxer, whose
 * track is added when the encoder reports its output format. At the end the callback gets the file
 * path or null, depending on the status field.
 */
package com.selvitro.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoExporter {
    /**
     * onProgressUpdate calls this without a null check, so it must be set before exporting at
     * least one frame; onPostExecute reads it only when the task ends.
     */
    public RecorderCallback callback;

    private static VideoExporter s_instance = null;

    private VideoExporter() {}

    public static synchronized VideoExporter getInstance() {

        if (s_instance == null) s_instance = new VideoExporter();

        return s_instance;
    }

    public void setCallback(RecorderCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns at once; each call builds its own task, file and encoder, so exports may overlap
     * while sharing one callback.
     */
    public void exportVideo(Context context, int totalFrames,
                            int width, int height, int frameRate)
    {
        EncodeTask exportVideoTask = new EncodeTask();
        // configure must precede execution: onPreExecute needs its context, and the frame hand-off
        // needs its holder.
        exportVideoTask.configure(context,  totalFrames, width, height);
        exportVideoTask.setFrameRate(frameRate);
        exportVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Async task to export MP4 video.
     */
    public class EncodeTask extends AsyncTask<Void, Integer, Void>
    {

        // parameters for the encoder

        private int frameRate = 10;
        /**
         * Stay -1 until configure; they size the encoder, the YUV buffer and the conversion, so
         * bitmaps must match them.
         */
        private int width = -1;
        private int height = -1;
        private int bitrate = -1;
        private File outputFile = null;

        /**
         * encode copies this into framesToEncode, the count at which feedEncoder sends end of
         * stream.
         */
        private int totalFrames;
        private int framesToEncode;
        private Bitmap lastBitmap;
        private MediaCodec encoder;
        private MediaMuxer muxer;
        /**
         * Set by muxer.addTrack on the format-changed event and used for every sample write.
         */
        private int videoTrack;
        /**
         * Starts at the int default 0; prepareEncoder sets -1 and encode restores 0 after a
         * complete feed.
         */
        private int status;
        /**
         * Guards against a second format change and decides whether the finally block may stop the
         * muxer.
         */
        private boolean muxerStarted;

        public int[] yTable = new int[256];
        public int[] uTable = new int[256];
        public int[] vTable = new int[256];
        public boolean tablesReady = false;

        /**
         * With r == g == b, Y = ((220*i + 128) >> 8) + 16 and the U and V coefficients cancel.
         * Example: i = 255 gives 56228 >> 8 = 219, so Y = 235; i = 0 gives 16; U and V are always
         * 128.
         */
        private void initColorTables() {

            if (tablesReady)
                return;

            // lookup tables for converting grey values (r == g == b) to YUV
            for (int i = 0; i < 256; i++) {
                int y = i;

                // y
                int yVal;
                yVal = ((66 * y + 129 * y + 25 * y + 128) >> 8) + 16;
                if (yVal < 0) yVal = 0;
                if (yVal > 255) yVal = 255;

                int uVal;
                uVal = (112 * y - 38 * y - 74 * y + 128) >> 8;
                uVal += 128;
                if (uVal < 0) uVal = 0;
                if (uVal > 255) uVal = 255;

                int vVal;
                vVal = (112 * y - 94 * y - 18 * y + 128) >> 8;
                vVal += 128;
                if (vVal < 0) vVal = 0;
                if (vVal > 255) vVal = 255;

                yTable[i] = yVal;
                uTable[i] = uVal;
                vTable[i] = vVal;
            }

            tablesReady = true;
        }

        public EncodeTask()
        {

        }

        /**
         * Must run before execution; frameRate keeps 10 unless setFrameRate is also called.
         */
        public void configure(Context context,
                               int totalFrames,
                               int width,
                               int height) {
            this.context = context;
            this.totalFrames = totalFrames;
            this.width = width;
            this.height = height;
            this.holder = new BitmapHolder();
        }

        /**
         * Divides in presentationTimeUs and sets KEY_FRAME_RATE, so it must be positive.
         */
        public void setFrameRate(int frameRate)
        {
            this.frameRate = frameRate;
        }

        // bitmaps are handed over through this holder, with notifyAll() waking up the waiting thread
        private BitmapHolder holder;
        private Context context;

        /**
         * Runs on the UI thread before doInBackground: ensures the external Movies directory
         * exists and creates an empty file named by the current epoch milliseconds. A failed
         * create is only printed.
         */
        @Override
        public void onPreExecute() {
            //create video file
            File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            String fileName = System.currentTimeMillis() + ".mp4";

            videoFile = new File(fileDir, fileName);

            try {
                videoFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static final String TAG = "INFO";
        private static final boolean VERBOSE = false;
        // parameters for the encoder
        private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
        /**
         * Measured in seconds: at 10 fps this asks for a key frame about every 100 frames.
         */
        private static final int I_FRAME_INTERVAL = 10;          // seconds between I-frames

        /**
         * Uses the first AVC encoder found. If selectColorFormat throws or finds neither format,
         * semi-planar is assumed. Whichever way feedEncoder ends, the finally block releases both
         * encoder and muxer, stopping the muxer only once it has started.
         */
        public boolean prepareEncoder() throws Exception {
            int pixelformat;
            // Reset first so an early return or exception leaves the task marked failed.
            status = -1;

            try {
                MediaCodecInfo codecInfo = findEncoder(MIME_TYPE);
                if (codecInfo == null) {
                    return false;
                }
                try {
                    pixelformat = selectColorFormat(codecInfo, MIME_TYPE);
                } catch (Exception e) {
                    pixelformat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
                if (pixelformat == 0) {
                    pixelformat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, pixelformat);
                // From encode: width*height*2, e.g. 640x480 gives 614400 bits per second.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                String fileName = outputFile.getAbsolutePath();
                try {
                    muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Returns only after the end-of-stream output is drained; the finally block then
                // stops and releases both objects.
                return feedEncoder(encoder, pixelformat);
            } finally {
                if (encoder != null) {
                    try {
                        // stop() throws when configure or start failed.
                        encoder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    encoder.release();
                }
                if (muxer != null) {
                    // stop() throws when the muxer was never started.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                }
            }
        }

        /**
         * Returns the first encoder, in platform list order, whose supported types match mimeType
         * ignoring case; the info == null tests end both loops at the first match, and null means
         * none.
         */
        private MediaCodecInfo findEncoder(String mimeType) {
            MediaCodecInfo info = null;

            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs&&info==null; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && info==null; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        info = codecInfo;
                    }
                }
            }

            return info;
        }

        /**
         * The only two layouts renderFrame can write.
         */
        private boolean isSupportedColorFormat(int colorFormat) {
            return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        /**
         * The codec's own listing order decides between planar and semi-planar; 0 means neither is
         * listed, and a throw here is caught by prepareEncoder.
         */
        private int selectColorFormat(MediaCodecInfo codecInfo,
                                      String mimeType) {
            int colorformat = 0;

            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

            for (int i = 0; i < capabilities.colorFormats.length && colorformat == 0; i++) {
                int format = capabilities.colorFormats[i];
                if (isSupportedColorFormat(format)) {
                    colorformat = format;
                }
            }

            return colorformat;
        }

        /**
         * Each input buffer obtained within 10 ms gets the next frame, followed by a non-blocking
         * drain, so output keeps pace with input; with no buffer free the loop retries without
         * advancing frameNumber.
         */
        private boolean feedEncoder(MediaCodec encoder,
                                    int pixelformat) {
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            int frameNumber = 0;

            // One luma byte per pixel plus quarter-size U and V: 640x480 gives 307200 + 153600 =
            // 460800 bytes, reused every frame.
            int dataLength = (width * height * 3) / 2;
            byte[] encodedData = new byte[dataLength];

            while (!sawInputEOS)
            {
                int inputBufferIndex = encoder.dequeueInputBuffer(10000);
                long presentationTimeUs = presentationTimeUs(frameNumber);

                if (inputBufferIndex >= 0) {
                    // After framesToEncode frames, an empty END_OF_STREAM buffer closes input and
                    // a blocking drain waits for the encoder's own end of stream.
                    if (frameNumber >= framesToEncode) {
                        encoder.queueInputBuffer(inputBufferIndex,
                                0, 0, presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                        drainEncoder(true, bufferInfo);
                    } else {
                        try {
                            renderFrame(frameNumber, pixelformat, encodedData);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // frame could not be rendered - send all zeros (solid green)
                            Arrays.fill(encodedData, (byte) 0);
                        }

                        // clear puts the position at 0, matching the offset given to
                        // queueInputBuffer; put throws BufferOverflowException if the buffer is
                        // smaller than the frame.
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(encodedData);

                        encoder.queueInputBuffer(inputBufferIndex, 0, encodedData.length,
                                presentationTimeUs, 0);

                        drainEncoder(false, bufferInfo);
                    }

                    frameNumber++;
                }
            }

            return true;
        }

        /**
         * With endOfStream false it stops at the first 10 ms timeout; with true it polls until a
         * buffer carries END_OF_STREAM. The format-changed status adds the track and starts the
         * muxer, which must happen before any sized buffer.
         */
        private void drainEncoder(boolean endOfStream,
                                  MediaCodec.BufferInfo bufferInfo) {
            if (endOfStream) {
                // Only meaningful for Surface input; with ByteBuffer input it throws and is
                // ignored, since the flagged empty buffer has already ended input.
                try {
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {
                }
            }

            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            while (true) {
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;      // out of while
                    } else {
                        continue; // try again
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The legacy output array is stale after this status and must be fetched
                    // again.
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    videoTrack = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // let's ignore it
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];

                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // adjust the ByteBuffer values to match BufferInfo
                        encoderOutputBuffer.position(bufferInfo.offset);
                        // Limits the buffer to the payload, e.g. offset 0 and size 1200 give
                        // position 0, limit 1200.
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        try {
                            // A failed write is swallowed and does not change status.
                            muxer.writeSampleData(videoTrack, encoderOutputBuffer, bufferInfo);
                        } catch (Exception e) {
                        }
                    }

                    encoder.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }
                }
            }
        }

        /**
         * Background side of the hand-off: publishProgress makes onProgressUpdate fetch the bitmap
         * on the UI thread and store it in holder; this waits for it, empties the slot and wakes
         * the producer.
         */
        private void renderFrame(int frameNumber, int pixelformat, byte[] encodedData) {
            publishProgress(frameNumber);

            Bitmap bitmap = null;
            synchronized (holder) {
                try {
                    while (!holder.hasBitmap()) {
                        holder.wait();
                    }

                    bitmap = holder.takeBitmap();
                    holder.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            initColorTables();

            // argb uses the bitmap's width as stride but the converters use the configured width,
            // so frameAt must return exactly width x height.
            int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];

            bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            if (pixelformat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                convertArgbToSemiPlanar(argb, width, height, encodedData);
            } else if (pixelformat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                convertArgbToPlanar(argb, width, height, encodedData);
            }
        }

        /**
         * Luma plane, then interleaved U,V pairs, one pair per 2x2 block taken from its top-left
         * pixel without averaging. For 4x2: Y at 0..7, and (0,0) and (2,0) write U,V at 8..11, 12
         * bytes in all.
         */
        private void convertArgbToSemiPlanar(int[] argb, int width, int height, byte[] yuv) {
            int yIndex = 0;
            int uvIndex = width * height;
            int argbIndex = 0;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int pixel = argb[argbIndex++];

                    int rvu = (pixel & 0x00ff0000) >> 16;
                    int gvu = (pixel & 0x0000ff00) >> 8;
                    int bvu = (pixel & 0x000000ff) >> 0;

                    // For grey pixels the tables equal the formulas below, minus the
                    // multiplications.
                    boolean greyscale = (rvu == gvu && gvu == bvu);

                    int y;

                    if (greyscale) {
                        // optimmization for grayscale images.
                        y = yTable[rvu];
                    } else {
                        // Integer BT.601 studio range: coefficients scaled by 256, +128 to round,
                        // luma offset 16.
                        y = ((66 * rvu + 129 * gvu + 25 * bvu + 128) >> 8) + 16;
                        if (y < 0) y = 0;
                        if (y > 255) y = 255;
                    }

                    yuv[yIndex++] = (byte) y;

                    // Chroma comes only from even rows and columns, so width and height must be
                    // even for the chroma counts to match.
                    if (i % 2 == 0 && j % 2 == 0) {
                        int u, v;

                        if (greyscale) {
                            u = uTable[rvu];
                            v = vTable[rvu];
                        } else {
                            u = (112 * bvu - 38 * rvu - 74 * gvu + 128) >> 8;
                            u += 128;
                            if (u < 0) u = 0;
                            if (u > 255) u = 255;

                            v = (112 * rvu - 94 * gvu - 18 * bvu + 128) >> 8;
                            v += 128;
                            if (v < 0) v = 0;
                            if (v > 255) v = 255;
                        }

                        yuv[uvIndex++] = (byte) u;
                        yuv[uvIndex++] = (byte) v;
                    }
                }
            }
        }

        /**
         * Y plane, then a U plane of width*height/4 bytes, then V. U comes from each 2x2 block's
         * top-left pixel and V from its bottom-left. For 4x2: Y at 0..7, U at 8..9 from (0,0) and
         * (2,0), V at 10..11 from (0,1) and (2,1).
         */
        private void convertArgbToPlanar(int[] argb, int width, int height, byte[] yuv) {
            int yIndex = 0;
            int uIndex = width * height;
            int vIndex = width * height + (width * height / 4);
            int argbIndex = 0;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int pixel = argb[argbIndex++];

                    int rvu = (pixel & 0x00ff0000) >> 16;
                    int gvu = (pixel & 0x0000ff00) >> 8;
                    int bvu = (pixel & 0x000000ff) >> 0;

                    boolean greyscale = (rvu == gvu && gvu == bvu);

                    int y;

                    if (greyscale) {
                        // optimmization for grayscale images.
                        y = yTable[rvu];
                    } else {
                        y = ((66 * rvu + 129 * gvu + 25 * bvu + 128) >> 8) + 16;
                        if (y < 0) y = 0;
                        if (y > 255) y = 255;
                    }


                    yuv[yIndex++] = (byte) y;

                    if (i % 2 == 0 && j % 2 == 0) {
                        int u;
                        if (greyscale) {
                            u = uTable[rvu];
                        } else {
                            u = (112 * bvu - 38 * rvu - 74 * gvu + 128) >> 8;
                            u += 128;
                            if (u < 0) u = 0;
                            if (u > 255) u = 255;
                        }

                        yuv[uIndex++] = (byte) u;
                    } else if (i % 2 == 0) {
                        int v;
                        if (greyscale) {
                            v = vTable[rvu];
                        } else {
                            v = (112 * rvu - 94 * gvu - 18 * bvu + 128) >> 8;
                            v += 128;
                            if (v < 0) v = 0;
                            if (v > 255) v = 255;
                        }

                        yuv[vIndex++] = (byte) v;
                    }
                }
            }
        }

        /**
         * Evenly spaced: frame 3 at 10 fps gives 300000 + 132 = 300132 us.
         */
        private long presentationTimeUs(int frameNumber) {
            return (frameNumber * 1000000L / frameRate) + 132; // constant offset of 132 us
        }


        /**
         * With no frames, status keeps its default 0, so onPostExecute reports the empty file's
         * path.
         */
        @Override
        public Void doInBackground(Void... nothing) {
            if (totalFrames <= 0)
                return null;

            encode();

            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            // Read at completion, so the callback set on the shared exporter at that moment gets
            // the result.
            RecorderCallback callback = VideoExporter.this.callback;

            if (callback != null) {
                // A failed encoding gives null rather than the path of an unfinished file.
                callback.onRecordingFinished(status == 0 ? videoFile.getPath() : null);
            }
        }

        /**
         * UI side of the hand-off: waits while the slot is full, so at most one bitmap is pending,
         * then stores the next one and wakes the encoder thread; progress[0] is the frame number.
         */
        @Override
        public void onProgressUpdate(Integer... progress)
        {
            Bitmap bitmap = VideoExporter.this.callback.frameAt(progress[0], width, height);

            synchronized (holder) {

                try {
                    while (holder.hasBitmap()) {
                        holder.wait();
                    }

                    holder.setBitmap(bitmap);
                    holder.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private File videoFile;

        /**
         * Any exception from prepareEncoder is printed and leaves status at -1, as does a device
         * with no AVC encoder.
         */
        public void encode()
        {
            framesToEncode = totalFrames;
            outputFile = videoFile;
            bitrate = width*height*2;

            try {
                // status stays -1 unless every frame went to the encoder.
                if (prepareEncoder()) {
                    status = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One-slot mailbox guarded by its own monitor, which both sides wait and notify on;
         * hasBitmap's synchronized block re-enters it. takeBitmap empties the slot so the producer
         * can store the next frame.
         */
        public class BitmapHolder
        {
            private Bitmap bitmap = null;

            public void setBitmap(Bitmap bmp)
            {
                bitmap = bmp;
            }

            public Bitmap takeBitmap()
            {
                Bitmap rval = bitmap;
                bitmap = null;
                return rval;
            }

            public boolean hasBitmap()
            {
                synchronized (this) {
                    return bitmap != null;
                }
            }
        }
    }
}
