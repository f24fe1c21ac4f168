// Stand-in for the phone's video recorder (MediaRecorder), which Robolectric runs without writing a
// file. Between start() and stop() it takes what the camera shows (CameraFeed's picture, fitted as in
// its preview; a black frame when none is set) at the frame rate the app set (30 when none), on the
// main looper's time, and writes it H.264-encoded with JCodec (on a thread of its own) as an MP4 file at
// the video size and path the app set. No sound is recorded. Registered as MediaRecorder's shadow in
// robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Implements(MediaRecorder.class)
public class CameraRecorder extends ShadowMediaRecorder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private MuxerTrack track;
    private H264Encoder encoder;
    private ExecutorService encoding;
    private long startedAt;
    private int rate;
    private int frames;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            int width = getVideoWidth();
            int height = getVideoHeight();
            Bitmap shown = CameraFeed.picture != null ? CameraFeed.picture
                    : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            byte[] nv21 = CameraFeed.nv21(shown, width, height);
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            byte[][] planes = picture.getData();
            for (int i = 0; i < width * height; i++) {
                planes[0][i] = (byte) ((nv21[i] & 0xFF) - 128);
            }
            for (int i = 0; i < width * height / 4; i++) {
                planes[2][i] = (byte) ((nv21[width * height + 2 * i] & 0xFF) - 128);
                planes[1][i] = (byte) ((nv21[width * height + 2 * i + 1] & 0xFF) - 128);
            }
            int index = frames;
            encoding.execute(() -> encode(picture, index));
            main.postAtTime(this, startedAt + ++frames * 1000L / rate);
        }
    };

    /** On the encoder's own thread, as the phone's, so that the main looper keeps time. */
    private void encode(Picture picture, int index) {
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
                ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
        try {
            track.addFrame(Packet.createPacket(encoded.getData(), index, rate, 1, index,
                    encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        try {
            channel = NIOUtils.writableChannel(new File(getOutputPath()));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                new Size(getVideoWidth(), getVideoHeight()), ColorSpace.YUV420J));
        encoder = H264Encoder.createH264Encoder();
        encoder.setMotionSearchRange(0); // JCodec's full motion search: about 0.5 s a frame
        encoding = Executors.newSingleThreadExecutor();
        rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        frames = 0;
        startedAt = SystemClock.uptimeMillis();
        main.post(frame);
    }

    /** Finishes the MP4 file; with no frame taken yet it fails, as the phone's recorder does. */
    @Override
    @Implementation
    protected void stop() {
        super.stop();
        finish();
        if (frames == 0) {
            throw new RuntimeException("stop failed: no frame recorded");
        }
    }

    /** A recording still running ends there. */
    @Override
    @Implementation
    protected void reset() {
        if (channel != null) {
            finish();
        }
        super.reset();
    }

    private void finish() {
        main.removeCallbacks(frame);
        encoding.shutdown();
        try {
            encoding.awaitTermination(1, TimeUnit.MINUTES);
            if (frames > 0) {
                muxer.finish();
            }
            channel.close();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        channel = null;
    }
}
