package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import androidx.renderscript.RenderScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Echo lines to the sector image through ImageViewer, the pipeline and the converter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePipelineTest {
    private static final int BRIGHT_SAMPLE = 300;
    private ImagingSetting setting;
    private ImageViewer viewer;

    @Before
    public void setUp() {
        PreferenceStore.instance = null;
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        SectorFrameProcessor.init(RuntimeEnvironment.getApplication());
        setting = new Ex32Setting("EX-32 AF0001");
        viewer = ImageViewer.getInstance("test");
        viewer.setSize(1280, 1024);
    }

    /** One bright depth on every line renders as an arc about the apex, at that depth's radius, across the span only. */
    @Test
    public void rendersABrightDepthAsAnArc() {
        Bitmap image = viewer.renderFrame(frame());
        assertEquals(640, image.getWidth());
        assertEquals(512, image.getHeight());
        for (double degrees = -28; degrees <= 28; degrees += 14) {
            assertEquals(arcRadius(), brightestAlong(image, degrees)[2], 1.5);
        }
        int[] outside = pixelAt(image, 34, arcRadius());
        assertEquals(0, image.getPixel(outside[0], outside[1]));
    }

    /** The frame's colour table colours the image, also when it changes on a cached converter. */
    @Test
    public void appliesTheColourTable() {
        int gray = pixelOnArc(viewer.renderFrame(frame()));
        assertTrue(Color.red(gray) > 128 && Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        for (int v = 0; v < 256; v++) {
            setting.gainTable.curveLut[v] = 0xFF000000 | v;
        }
        int red = pixelOnArc(viewer.renderFrame(frame()));
        // One channel only, whichever the host's bitmaps put the table's low byte in.
        int[] channels = {Color.red(red), Color.green(red), Color.blue(red)};
        Arrays.sort(channels);
        assertEquals("[0, 0, " + Color.red(gray) + "]", Arrays.toString(channels));
        Bitmap legend = viewer.getProcessedBitmap(setting);
        assertEquals(Color.WHITE, legend.getPixel(0, 0));
        assertEquals(Color.BLACK, legend.getPixel(0, legend.getHeight() - 1));
    }

    /** A scan point maps onto its echo in the image, and back. */
    @Test
    public void mapsScanPointsToTheImageAndBack() {
        Bitmap image = viewer.renderFrame(frame());
        float zoom = viewer.getScaleFactor();
        for (float line : new float[] {10, 100}) {
            PointF view = viewer.mapPoint(new PointF(line, BRIGHT_SAMPLE));
            int pixel = image.getPixel(Math.round(view.x / zoom - 0.5f), Math.round(view.y / zoom - 0.5f));
            assertTrue(Color.green(pixel) > 128);
            PointF scan = viewer.transformPoint(view);
            assertEquals(line, scan.x, 0.01);
            assertEquals(BRIGHT_SAMPLE, scan.y, 0.01);
        }
    }

    /** A steered render repeated at the same angle keeps the widened width its buffers have. */
    @Test
    public void repeatsASteeredRender() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ScanConverter converter = new ScanConverter();
        converter.init(rs, new ColorKernel(rs));
        converter.configure(64, 50, 40, Math.PI / 3, 7800000, 16, 100, 100, new int[256]);
        byte[] samples = new byte[16 * 100];
        for (int i = 0; i < 2; i++) {
            byte[] u8 = converter.renderRotatedU8(samples, 0, 99, 0, 15, 30f, 1);
            assertEquals(64 + 2 * 25, converter.outputWidth);
            assertEquals(u8.length, converter.outputWidth * converter.outputHeight * 4);
        }
        for (int i = 0; i < 2; i++) {
            byte[] i8 = converter.renderRotatedI8(samples, 0, 99, 0, 15, -30f, 1, false);
            assertEquals(64 + 2 * 25, converter.outputWidth);
            assertEquals(i8.length, converter.outputWidth * converter.outputHeight * 4);
        }
    }

    /** The fisheye's plain render after a reconfiguration to larger sizes renders at those sizes. */
    @Test
    public void rendersAtNewSizesAfterReconfiguring() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        FisheyeRenderer renderer = new FisheyeRenderer();
        renderer.init(rs, new ColorKernel(rs));
        renderer.configure(40, Math.PI / 3, 7800000, 16, 100, 64, 50, 100, new int[256], 0);
        renderer.renderBasicPass(new byte[16 * 100], 0, 99, 0, 15, 0);
        renderer.configure(40, Math.PI / 3, 7800000, 32, 200, 128, 100, 200, new int[256], 0);
        Bitmap image = renderer.renderBasicPass(new byte[32 * 200], 0, 199, 0, 31, 0);
        assertEquals(128, image.getWidth());
        assertEquals(100, image.getHeight());
    }

    /** A view point on a fan opening upwards, zoomed, maps back to its scan point untilted. */
    @Test
    public void mapsAZoomedViewPointBackOnAnUpwardFan() {
        DscImage image = new DscImage("NONE_DSC", null, null, null, 640, 512, 128, 0, -40f, 1.0f, 512, 0.1f);
        image.setViewWidth(1400);
        image.setScale(1024);
        FloatPoint scan = new FloatPoint(30, 200);
        FloatPoint back = image.mapPointScaled(image.mapPoint(scan), 0);
        assertEquals(30, back.x, 0.01);
        assertEquals(200, back.y, 0.01);
    }

    /** The model cache's lock is the same after a reset: each getInstance is matched by a release. */
    @Test
    public void modelCacheLockSurvivesAReset() {
        ModelCache first = ModelCache.getInstance();
        first.reset();
        ModelCache second = ModelCache.getInstance();
        assertTrue(first != second);
        ModelCache.release();
        ModelCache.release();
    }

    private RawImage frame() {
        RawImage image = new RawImage();
        image.imagingSetting = setting;
        image.index = 2;
        image.rawData = new byte[128 * 512];
        for (int line = 0; line < 128; line++) {
            image.rawData[line * 512 + BRIGHT_SAMPLE] = (byte) 255;
        }
        return image;
    }

    /** The bright sample's distance from the apex in image pixels, by the ruler's scale. */
    private double arcRadius() {
        return (setting.gainTable.sensitivity + BRIGHT_SAMPLE * viewer.getMaxScale()) / (viewer.getMinScale() * viewer.getScaleFactor());
    }

    private int pixelOnArc(Bitmap image) {
        int[] brightest = brightestAlong(image, 0);
        return image.getPixel(brightest[0], brightest[1]);
    }

    /** The brightest pixel along a ray from the apex, degrees from straight down: x, y, distance. */
    private int[] brightestAlong(Bitmap image, double degrees) {
        int[] best = null;
        int bestValue = -1;
        for (double distance = arcRadius() - 20; distance < arcRadius() + 20; distance += 0.25) {
            int[] p = pixelAt(image, degrees, distance);
            int pixel = image.getPixel(p[0], p[1]);
            int value = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
            if (value > bestValue) {
                bestValue = value;
                best = new int[] {p[0], p[1], (int) Math.round(distance)};
            }
        }
        return best;
    }

    private int[] pixelAt(Bitmap image, double degrees, double distance) {
        double apexX = (image.getWidth() - 1) / 2.0;
        double apexY = viewer.getCenterPoint().y / viewer.getScaleFactor();
        double angle = Math.toRadians(degrees);
        return new int[] {(int) Math.round(apexX + distance * Math.sin(angle)), (int) Math.round(apexY + distance * Math.cos(angle))};
    }
}
