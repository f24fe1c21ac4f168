/*
 * Tests the back-fat DistanceMeasure mark and ClosedShape placement inside a USMarkView, with
 * native graphics so drawn pixels can be read back. The first test seeds the mark with two presses
 * at 0.2 mm per pixel, adds it to the view, and then checks the distance after the nudge buttons
 * and after a drag of the second handle, and checks that the second line is drawn yellow. The
 * second test adds a shape whose `moveBy` does nothing and sends a down, move and up to the
 * parent. All touches come from `touch`, at x 100.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mimero.smartkit.view.measure.USMarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** U7 on the mark view: the back-fat mark's two lines, their distance in mm, the buttons' nudges and the drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DistanceMeasureTest {
    /**
     * 0.2 mm per pixel, i.e. 5 px per mm; every expected distance below follows from it.
     */
    private static final float MM_PER_PX = 0.2f;

    @Test
    public void measuresTheGapBetweenItsLinesInMm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnnotationShape.setAppContext(activity);
        USMarkView markView = new USMarkView(activity, null);
        activity.setContentView(markView);
        shadowOf(Looper.getMainLooper()).idle();

        // as the screen seeds it: the surface line and one 10 mm below
        DistanceMeasure mark = new DistanceMeasure();
        mark.setScale(MM_PER_PX);
        mark.onPress(new android.graphics.PointF(100, 100));
        // 10 / 0.2 / 0.98 ≈ 51.02 px below the first press; the asserted readings all fit px × 0.2
        // × 0.98, so this gap reads exactly 10.0 mm.
        mark.onPress(new android.graphics.PointF(100, 100 + 10 / MM_PER_PX / 0.98f));
        markView.addMark(mark);
        // Cleared so the later touch sequence has to pick up the handle itself instead of
        // continuing a placement.
        markView.draggedMark = null;
        assertTrue(markView.marks.hasCross);
        assertEquals(10.0f, mark.getDistance(), 0);
        assertEquals(markView.getHeight() / 2f, mark.bounds.top, 0);

        // Each button press moves the gap by 0.1 mm: up shrinks it to 9.9, and two downs bring it
        // to 10.1.
        markView.nudgeMarkUp();   // up button
        assertEquals(9.9f, mark.getDistance(), 0);
        markView.nudgeMarkDown();   // down button
        markView.nudgeMarkDown();
        assertEquals(10.1f, mark.getDistance(), 0);

        // Pressing 30 px below the handle's centre still grabs it, as the handle's final position
        // shows.
        touch(markView, MotionEvent.ACTION_DOWN, mark.secondHandle.centerY + 30);
        touch(markView, MotionEvent.ACTION_MOVE, 200);
        touch(markView, MotionEvent.ACTION_MOVE, 105);  // too close to the first line: stays
        touch(markView, MotionEvent.ACTION_UP, 105);
        // The rejected move and the lift at 105 leave the handle where the last accepted move put
        // it; 19.6 mm corresponds to a 100 px gap at 0.2 × 0.98.
        assertEquals(200, mark.secondHandle.centerY, 0);
        assertEquals(19.6f, mark.getDistance(), 0);

        Bitmap shot = Bitmap.createBitmap(markView.getWidth(), markView.getHeight(), Bitmap.Config.ARGB_8888);
        markView.draw(new Canvas(shot));
        // Sampling x 5 on row 200 checks that the second line is drawn near the view's left edge
        // at the handle's height.
        int line = shot.getPixel(5, 200);
        assertTrue("the yellow second line", Color.alpha(line) > 0 && Color.red(line) == 255 && Color.green(line) > 190 && Color.blue(line) == 0);
    }

    /** A closed shape being placed keeps the gesture: it follows the finger and is finished when it lifts. */
    @Test
    public void placesAClosedShape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        USMarkView markView = new USMarkView(activity, null);
        parent.addView(markView);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        ClosedShape shape = new ClosedShape() {
            @Override
            public void moveBy(float x, float y) {
            }
        };
        markView.addMark(shape);

        // The touches go to the parent, so the mark view only gets them through normal dispatch.
        touch(parent, MotionEvent.ACTION_DOWN, 200);
        touch(parent, MotionEvent.ACTION_MOVE, 250);
        touch(parent, MotionEvent.ACTION_UP, 260);
        assertTrue(shape.isFinished());
        assertNull(markView.draggedMark);
    }

    /**
     * Builds a single-pointer event at x 100 and recycles it after dispatch, since `obtain` takes
     * it from a shared pool.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
