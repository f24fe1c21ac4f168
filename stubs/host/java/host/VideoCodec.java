// Stand-in for the phone's H.264 video encoder and its MP4 muxer, which Robolectric leaves without
// media: its MediaCodec runs a codec that is handed in, and its MediaMuxer writes the samples as
// they come, with no container. Here the phone lists one AVC encoder ("host.avc.encoder", taking
// YUV 4:2:0 planar frames) that encodes with JCodec's H.264 encoder, and MediaMuxer writes an MP4
// file with JCodec's muxer. Registered as shadows in robolectric.properties.
package host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Under Robolectric, the phone's codec list holds exactly one codec, a software AVC encoder that
 * encodes planar YUV 4:2:0 frames with JCodec. MediaMuxer writes a real MP4 with JCodec, where
 * Robolectric's own shadow writes the bare samples. Creating a MediaCodec with that name binds a
 * fresh Avc codec, and the muxer keys each open file by its native handle from setup until stop.
 */
public class VideoCodec {
    static final String ENCODER = "host.avc.encoder";
    /** Room for one frame of up to 1088x1920 pixels, in and out. */
    private static final int BUFFER_SIZE = 1088 * 1920 * 3 / 2;

    /** The phone's codec list: the AVC encoder. */
    @Implements(MediaCodecList.class)
    public static class Codecs extends ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            return 1;
        }

        @Implementation
        protected static MediaCodecInfo getNewCodecInfoAt(int index) {
            return MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true).setIsSoftwareOnly(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1088, 1920))
                            .setIsEncoder(true)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                            .build())
                    .build();
        }
    }

    /** MediaCodec: the AVC encoder, a new one for each codec the app creates. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (ENCODER.equals(name)) {
                addEncoder(ENCODER, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new Avc()));
            }
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    /** One frame in (Y, U and V planes), its H.264 access unit out; an empty input (end of stream) gives nothing. */
    static final class Avc implements ShadowMediaCodec.CodecConfig.Codec {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private int width;
        private int height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            for (byte[] plane : picture.getData()) {
                for (int i = 0; i < plane.length; i++) {
                    // JCodec keeps samples as signed bytes centred on zero, so each unsigned input
                    // byte is shifted down by 128.
                    plane[i] = (byte) ((in.get() & 0xFF) - 128);
                }
            }
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(BUFFER_SIZE)).getData());
        }
    }

    /** MediaMuxer: one video track into an MP4 file, finished on stop. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, Mp4> FILES = new ConcurrentHashMap<>();

        private static final class Mp4 {
            FileChannelWrapper channel;
            MP4Muxer muxer;
            MuxerTrack track;
            long frameUs;
            int frames;
        }

        @Implementation
        protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
            long handle = ShadowMediaMuxer.nativeSetup(fd, format);
            Mp4 mp4 = new Mp4();
            mp4.channel = new FileChannelWrapper(new FileOutputStream(fd).getChannel());
            mp4.muxer = MP4Muxer.createMP4MuxerToChannel(mp4.channel);
            FILES.put(handle, mp4);
            return handle;
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            Mp4 mp4 = FILES.get(handle);
            int width = 0;
            int height = 0;
            int rate = 10;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(MediaFormat.KEY_WIDTH)) {
                    width = (Integer) values[i];
                } else if (keys[i].equals(MediaFormat.KEY_HEIGHT)) {
                    height = (Integer) values[i];
                } else if (keys[i].equals(MediaFormat.KEY_FRAME_RATE)) {
                    rate = ((Number) values[i]).intValue();
                }
            }
            // Android's muxer times samples by their presentation timestamps alone. Here each
            // packet also gets a fixed duration from the track's frame rate, 10 fps when the
            // format has none; 30 fps gives 33333 µs.
            mp4.frameUs = 1000000L / rate;
            mp4.track = mp4.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            return 0;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer data, int offset, int size,
                                                    long presentationTimeUs, int flags) {
            Mp4 mp4 = FILES.get(handle);
            ByteBuffer sample = ByteBuffer.allocate(size);
            ByteBuffer source = data.duplicate();
            source.limit(offset + size).position(offset);
            sample.put(source).flip();
            try {
                mp4.track.addFrame(Packet.createPacket(sample, presentationTimeUs, 1000000, mp4.frameUs, mp4.frames++,
                        Packet.FrameType.UNKNOWN, null));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected static void nativeStop(long handle) {
            Mp4 mp4 = FILES.remove(handle);
            try {
                mp4.muxer.finish();
                mp4.channel.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMuxer.nativeStop(handle);
        }
    }
}
