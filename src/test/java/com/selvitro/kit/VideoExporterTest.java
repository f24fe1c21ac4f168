/*
 * Drives the exporter through its callback: the exporter asks the callback for each frame as a
 * bitmap of a given size, and reports the written file's path, or null, through
 * onRecordingFinished. Both tests start an export, then pump the main looper and sleep until the
 * callback has fired or a minute has passed. The first test renders real overlay frames and reads
 * the MP4 back with JCodec's demuxer to check its frame count, width and duration. The second asks
 * for oversized frames and expects a null path.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;

/**
 * Native graphics mode makes Robolectric really draw into bitmaps, so the frames captured from the
 * view hold pixels for the encoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExporterTest {
    /**
     * Path reported by onRecordingFinished; it stays null until the callback runs, so the first
     * test's wait loop polls it.
     */
    private String written;
    /**
     * The second test needs this flag because the path it expects is itself null and so cannot
     * show that the callback ran.
     */
    private boolean finished;

    @After
    public void tearDown() {
        // The viewer is one shared instance, so releasing it here keeps a later test from
        // inheriting its frame and progress.
        GeneralViewer.getInstance().release();
    }

    /** U17: ten frames drawn by the overlay viewer become an H.264 MP4 file in the app's Movies folder. */
    @Test
    public void writesTheFramesAsAnMp4File() throws Exception {
        // Clearing the static instance makes getInstance build a new store on this test's
        // application instead of reusing one from an earlier test.
        PreferenceStore.instance = null;
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        SectorFrameProcessor.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout capture = new FrameLayout(activity);
        activity.setContentView(capture);
        // Idling runs the layout pass, so capture has the width and height that the size rounding
        // below reads.
        shadowOf(Looper.getMainLooper()).idle();
        ImagingSetting setting = new Ex32Setting("EX-32 AF0001");
        // Rounds to the nearest multiple of 16, so the sizes handed to the encoder are whole
        // 16-pixel blocks: 470 becomes 478 / 16 = 29, times 16 = 464, and 472 becomes 480.
        int width = (capture.getWidth() + 8) / 16 * 16;
        int height = (capture.getHeight() + 8) / 16 * 16;

        VideoExporter exporter = VideoExporter.getInstance();
        exporter.setCallback(new RecorderCallback() {
            @Override
            public Bitmap frameAt(int index, int w, int h) {
                RawImage image = new RawImage();
                image.imagingSetting = setting;
                image.index = 2;
                image.captureTime = new Date();
                // 128 lines of 512 samples, all zero except one bright sample per line.
                image.rawData = new byte[128 * 512];
                for (int line = 0; line < 128; line++) {
                    // The bright sample moves by 30 per frame, from sample 100 in frame 0 to 370
                    // in frame 9, so no two frames are alike.
                    image.rawData[line * 512 + 100 + 30 * index] = (byte) 255;
                }
                OverlayBase.attach(capture, GeneralViewer.getInstance(), null);
                GeneralViewer.getInstance().showFrame(image);
                // Progress reads 1 of 10 on the first frame and 10 of 10 on the last.
                GeneralViewer.getInstance().setProgress(index + 1, 10);
                Bitmap shot = Bitmap.createBitmap(capture.getWidth(), capture.getHeight(), Bitmap.Config.ARGB_8888);
                capture.draw(new Canvas(shot));
                // The drawn view is scaled to the size the exporter asked for, without filtering.
                return Bitmap.createScaledBitmap(shot, w, h, false);
            }

            @Override
            public void onRecordingFinished(String path) {
                written = path;
            }
        });
        // Ten frames at ten per second, which is why the duration check below expects 1.0 second.
        exporter.exportVideo(activity, 10, width, height, 10);
        // If the deadline passes, written is still null and new File(null) throws, which fails the
        // test.
        long deadline = System.currentTimeMillis() + 60000;
        while (written == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        File video = new File(written);
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta();
        assertEquals(10, meta.getTotalFrames());
        assertEquals(width, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(1.0, meta.getTotalDuration(), 0.01);
    }

    /** U17: frames larger than the encoder takes give no recording: the path is null. */
    @Test
    public void aFailedEncodingGivesNoPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting from a non-null value lets assertNull prove the callback itself set the path to
        // null.
        written = "";
        VideoExporter exporter = VideoExporter.getInstance();
        exporter.setCallback(new RecorderCallback() {
            @Override
            public Bitmap frameAt(int index, int w, int h) {
                return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onRecordingFinished(String path) {
                written = path;
                finished = true;
            }
        });
        // Two frames at 2048 by 2048 keep the export short while still exceeding the size the
        // encoder accepts.
        exporter.exportVideo(activity, 2, 2048, 2048, 10);
        long deadline = System.currentTimeMillis() + 60000;
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Checked first so that a timeout is not mistaken for a null path.
        assertTrue(finished);
        assertNull(written);
    }
}
