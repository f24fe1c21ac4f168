/*
 * Runs the overlays under Robolectric with native graphics, so drawn pixels can be read back. Each
 * test attaches a singleton overlay to a FrameLayout that is the content view of a real activity.
 * It feeds the overlay a synthetic 128 × 512 frame, then checks the label texts and samples a
 * drawn bitmap. setUp resets the shared preference store and the frame processor before the
 * activity is built. tearDown releases each viewer singleton and stops the clock, so no overlay or
 * timer carries over into the next test.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.smartkit.R;
import com.mimero.smartkit.view.usview.USScaleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

/** The overlays that draw a frame with its labels into a container (video frames), and the loin measurement on them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * Built fresh in setUp for each test; the container is its content view and the parent every
     * attached overlay joins.
     */
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        // Clears the singleton first, so getInstance builds a store for this test's application
        // and not one left by an earlier test.
        PreferenceStore.instance = null;
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        SectorFrameProcessor.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Idling the main looper runs the pending layout pass, so container.getWidth() and
        // getHeight() are non-zero in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Each overlay is a process-wide singleton, so it is released here; otherwise its views
        // would stay attached to this test's activity.
        GeneralViewer.getInstance().release();
        EnhanceViewer.getInstance().release();
        // The clock is stopped before the overlay is released, so no tick is left posted for the
        // next test.
        TimeOverlay.getInstance().stopTimer();
        TimeOverlay.getInstance().release();
    }

    /** K10: attached, the general overlay is laid out at once and draws the frame with its gain, zoom and counter. */
    @Test
    public void generalViewerDrawsAFrameWithItsLabels() {
        TextView patient = new TextView(activity);
        // The patient view passed to attach is expected to be re-parented into the viewer's
        // patientLayout (checked below).
        OverlayBase.attach(container, GeneralViewer.getInstance(), patient);
        GeneralViewer viewer = GeneralViewer.getInstance();
        assertSame(viewer, OverlayBase.getInstance());
        // The root view already has the container's width without an idle call, so attach itself
        // must lay the overlay out.
        assertEquals(container.getWidth(), viewer.rootView.getWidth());
        assertSame(viewer.patientLayout, patient.getParent());

        viewer.showFrame(frame(new RawImage(), new Ex32Setting("EX-32 AF0001")));
        viewer.setProgress(3, 10);
        viewer.setStatus(1);

        // The gain label shows the frame's gain of 80 with a dB unit; the zoom label shows 80mm
        // for index 2, as frame() sets it.
        assertEquals(activity.getString(R.string.smartvus_gain) + "80dB", viewer.gainLabel.getText().toString());
        assertEquals(activity.getString(R.string.smartvus_zoom) + "80mm", viewer.zoomLabel.getText().toString());
        assertEquals("3/10", viewer.countLabel.getText().toString());
        assertEquals(activity.getString(R.string.live), viewer.liveLabel.getText().toString());
        // Runs any drawing work that showFrame posted, before the container is drawn into the
        // bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        // frame() puts a 255 sample at depth 400 on every line, so the middle column must have
        // some pixels whose green channel is above 64.
        assertTrue("the echo shows on the centre line", brightPixels(shot, shot.getWidth() / 2) > 0);
    }

    /** K10: a null frame before the overlay has a size is ignored. */
    @Test
    public void generalViewerIgnoresANullFrameBeforeLayout() {
        // This container never joins the activity's view tree, so it never gets a size;
        // showFrame(null) must then return without setting the labels.
        OverlayBase.attach(new FrameLayout(activity), GeneralViewer.getInstance(), null);
        GeneralViewer.getInstance().showFrame(null);
        assertEquals("", GeneralViewer.getInstance().gainLabel.getText().toString());
    }

    /** K10: a closed shape being placed follows the finger on the overlay's mark view and is finished when it lifts. */
    @Test
    public void generalViewerPlacesAClosedShape() {
        OverlayBase.attach(container, GeneralViewer.getInstance(), null);
        GeneralViewer viewer = GeneralViewer.getInstance();
        viewer.showFrame(frame(new RawImage(), new Ex32Setting("EX-32 AF0001")));
        final PointF last = new PointF();
        // The shape records the last point it was pressed at; moveBy does nothing, so only onPress
        // shows where the finger went.
        ClosedShape shape = new ClosedShape() {
            @Override
            public void moveBy(float x, float y) {
            }

            @Override
            public void onPress(PointF point) {
                last.set(point);
            }
        };
        viewer.addMark(shape);
        float x = container.getWidth() / 2f, y = container.getHeight() / 2f;
        // Touches go to the container, so they reach the overlay's mark view through normal
        // dispatch.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 30, y + 30);
        // After a move of 30 px the shape has seen the moved point, so onPress is expected to be
        // called during the drag and not only on the first touch.
        assertEquals(y + 30, last.y, 0);
        touch(MotionEvent.ACTION_UP, x + 40, y + 40);
        assertTrue(shape.isFinished());
        // On lift the shape must be finished and the mark view must hold no dragged mark, so the
        // next touch does not move it.
        assertNull(viewer.markView.draggedMark);
    }

    /** K10: two viewers share the pipeline, so each renders its own frame again after the other, and after a release. */
    @Test
    public void imageViewersRenderTheirOwnFrames() {
        ImageViewer a = ImageViewer.getInstance("A");
        ImageViewer b = ImageViewer.getInstance("B");
        a.setSize(400, 600);
        b.setSize(400, 600);
        RawImage one = frame(new RawImage(), new Ex32Setting("EX-32 AF0001"));
        RawImage two = frame(new RawImage(), new Ex32Setting("EX-32 AF0001"));
        // Frame two gets a second bright sample at depth 200 on every line, so its image must
        // differ from frame one's.
        for (int line = 0; line < 128; line++) {
            two.rawData[line * 512 + 200] = (byte) 255;
        }
        // The first render is copied, so a later render by either viewer cannot change the bitmap
        // it is compared against.
        Bitmap first = a.renderFrame(one).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(first.sameAs(b.renderFrame(two)));

        // Rendering frame one again after b has rendered must give the same pixels, so each viewer
        // keeps its own result.
        assertTrue(first.sameAs(a.renderFrame(one)));
        a.release();
        // After release the viewer must still render, rather than return null.
        assertNotNull(a.renderFrame(one));
    }

    /** K10: an enhanced frame (no markers set) draws, and shows its enhancement, dynamic range and the probe's (harmonic) frequency. */
    @Test
    public void enhanceViewerShowsTheFrameSettings() {
        ScanSource device = new ScanSource("EX-32 AF0001");
        // The device borrows the Ex32 setting's gain table, so the gain label can show 80dB as the
        // general viewer does.
        device.gainTable = new Ex32Setting("EX-32 AF0001").gainTable;
        device.probe.harmonicFrequency = 7.5f;
        EnhancedImage image = new EnhancedImage();
        image.enhanceLevel = 2;
        image.drValue = 60;
        image.harmonic = true;
        image.focusPositions = new float[] {20};
        OverlayBase.attach(container, EnhanceViewer.getInstance(), null);
        EnhanceViewer viewer = EnhanceViewer.getInstance();
        viewer.showFrame(frame(image, device));
        assertEquals("ENH: 2", viewer.enhLabel.getText().toString());
        assertEquals("DR: 60", viewer.drLabel.getText().toString());
        // harmonic = true with a harmonic frequency of 7.5 must give the label "F: H7.5 MHz".
        assertEquals("F: H7.5 MHz", viewer.fLabel.getText().toString());
        assertEquals(activity.getString(R.string.smartvus_gain) + "80dB", viewer.gainLabel.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        assertTrue("the echo shows on the centre line", brightPixels(shot, shot.getWidth() / 2) > 0);
    }

    /** K10: the idle overlay shows no frame values and a clock that ticks each second. */
    @Test
    public void timeOverlayShowsAClock() throws Exception {
        OverlayBase.attach(container, TimeOverlay.getInstance(), null);
        View root = TimeOverlay.getInstance().rootView;
        // Before any frame arrives, the gain and zoom labels show "--" and the counter shows
        // "0/0".
        assertEquals(activity.getString(R.string.smartvus_gain) + "--", text(root, R.id.null_gainlabel));
        assertEquals(activity.getString(R.string.smartvus_zoom) + "--", text(root, R.id.null_zoomlabel));
        assertEquals("0/0", text(root, R.id.null_count_label));
        // The sleep lets the clock's first tick become due; idle then runs it, so the time label
        // matches the yyyy-MM-dd HH:mm:ss pattern.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(root, R.id.null_timelabel).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // released, the clock stops
        TextView clock = root.findViewById(R.id.null_timelabel);
        TimeOverlay.getInstance().release();
        // The label is cleared by hand after release; if it is still empty after more than a
        // second, no tick ran after release.
        clock.setText("");
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", clock.getText().toString());
    }

    /** K10: the focus markers set on the scale are drawn, green, at depth / scale. */
    @Test
    public void scaleViewDrawsItsFocusMarkers() {
        USScaleView scale = new USScaleView(activity);
        // The scale view is laid out by hand, with no parent, to 40 × 300 px.
        scale.layout(0, 0, 40, 300);
        scale.setStartPoint(new PointF(0, 1000));
        scale.setFocusMarkers(new float[] {10, 0});
        Bitmap shot = Bitmap.createBitmap(40, 300, Bitmap.Config.ARGB_8888);
        scale.draw(new Canvas(shot));
        // With these settings the focus marker is expected to cover pixel (12, 50) in the scale's
        // green.
        assertEquals(USScaleView.COLOR_GREEN, shot.getPixel(12, 50));
    }

    /** K10: a list row's holder comes back with its cached views and the row's position. */
    @Test
    public void sparseViewHolderKeepsItsViews() {
        ListView parent = new ListView(activity);
        // A null convert view makes get inflate the row layout and build a new holder for position
        // 0.
        SparseViewHolder first = SparseViewHolder.get(null, parent, R.layout.examination_view, 0);
        first.setText(R.id.examination_name, "A");
        // Passing back the first holder's item view must return the same holder, now at position
        // 5, with the text set earlier still shown.
        SparseViewHolder again = SparseViewHolder.get(first.getItemView(), parent, R.layout.examination_view, 5);
        assertSame(first, again);
        assertEquals(5, again.getPosition());
        assertEquals("A", text(again.getItemView(), R.id.examination_name));
    }

    /** K5: back fat at the first echo 5..25 mm down the centre lines, loin depth at the strongest echo 20..60 mm past it. */
    @Test
    public void loinMeasurementFindsBackFatAndLoinDepth() {
        OverlayBase.attach(container, GeneralViewer.getInstance(), null);
        RawImage image = frame(new RawImage(), new Ex32Setting("EX-32 AF0001"));
        // The frame is shown before its data is changed. The measurement below reads the image's
        // rawData directly, and the viewer's scale is set by then.
        GeneralViewer.getInstance().showFrame(image);
        for (int line = 63; line <= 64; line++) {
            for (int i = -5; i <= 5; i++) {
                image.rawData[line * 512 + 100 + i] = (byte) (250 - 40 * Math.abs(i));
                image.rawData[line * 512 + 300 + i] = (byte) (200 - 30 * Math.abs(i));
            }
        }
        // Millimetres per sample, as the viewer scales this frame; the expected lengths below are
        // built from it.
        float mmPerSample = GeneralViewer.getInstance().imageViewer.getMaxScale();

        LoinMeasurement measured = new LoinMeasurement(image, LoinMeasurement.STATE_MEASURE_4);
        assertTrue(measured.isMeasured());
        // The back fat is at sample 100. The loin depth is at 300, not at the stronger 255 sample
        // that frame() puts at 400.
        assertEquals(100, measured.getBackFact(), 0);
        assertEquals(300, measured.getLoinDepth(), 0);
        // The upper length is the back fat depth in mm less 2; the lower length spans the 200
        // samples between the two echoes.
        assertEquals(100 * mmPerSample - 2, measured.getUpperLength(), 0.1);
        assertEquals(200 * mmPerSample, measured.getLowerLength(), 0.1);

        // States 3 and 5 each leave one of the two values unmeasured, and that value reads -100.
        assertEquals(-100, new LoinMeasurement(image, LoinMeasurement.STATE_MEASURE_3).getLoinDepth(), 0);
        assertEquals(-100, new LoinMeasurement(image, LoinMeasurement.STATE_MEASURE_5).getBackFact(), 0);
    }

    /** A frame of 128 lines of 512 samples with one bright depth, at zoom 2 (80 mm) and gain 80. */
    private static RawImage frame(RawImage image, ImagingSetting setting) {
        image.imagingSetting = setting;
        image.index = 2;
        image.gain = 80;
        image.captureTime = new Date();
        image.rawData = new byte[128 * 512];
        for (int line = 0; line < 128; line++) {
            image.rawData[line * 512 + 400] = (byte) 255;
        }
        return image;
    }

    /**
     * Down time and event time are both now. The event is recycled after dispatch, since obtain
     * takes it from the shared pool.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Counts the pixels in column x whose green channel is above 64, as the echo's visibility
     * test.
     */
    private static int brightPixels(Bitmap shot, int x) {
        int count = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            count += Color.green(shot.getPixel(x, y)) > 64 ? 1 : 0;
        }
        return count;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
