package com.selvitro.kit;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * The measurement shapes of one image, in the order they were added. Each added shape gets the
 * label box set by the mark view's layout (setBounds); the start/left/top mark is the first one,
 * the end/right/bottom mark the last one, the centre mark the middle one.
 */
public class PointMarkList extends Handle {
    private static AnnotationShape.Bounds defaultBounds = new AnnotationShape.Bounds(40, 0, 420, 160);
    private final ArrayList<AnnotationShape> marks = new ArrayList<>();

    public static void setBounds(AnnotationShape.Bounds bounds) {
        defaultBounds = bounds;
    }

    public void addMark(AnnotationShape shape) {
        shape.setBounds(defaultBounds);
        marks.add(shape);
    }

    public void removeMark(AnnotationShape shape) {
        marks.remove(shape);
    }

    public void clearMarks() {
        marks.clear();
    }

    public int getMarkCount() {
        return marks.size();
    }

    public AnnotationShape getStartMark() {
        return marks.isEmpty() ? null : marks.get(0);
    }

    public AnnotationShape getEndMark() {
        return marks.isEmpty() ? null : marks.get(marks.size() - 1);
    }

    public AnnotationShape getLeftMark() {
        return getStartMark();
    }

    public AnnotationShape getRightMark() {
        return getEndMark();
    }

    public AnnotationShape getTopMark() {
        return getStartMark();
    }

    public AnnotationShape getBottomMark() {
        return getEndMark();
    }

    public AnnotationShape getCenterMark() {
        return marks.isEmpty() ? null : marks.get(marks.size() / 2);
    }

    /** The newest shape under the point wins. */
    @Override
    public Handle hitTest(PointF point) {
        for (int i = marks.size() - 1; i >= 0; i--) {
            Handle handle = marks.get(i).hitTest(point);
            if (handle != null) {
                return handle;
            }
        }
        return null;
    }

    @Override
    public boolean isVisible() {
        for (AnnotationShape shape : marks) {
            if (!shape.isVisible()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void update() {
        for (AnnotationShape shape : marks) {
            shape.update();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (AnnotationShape shape : marks) {
            shape.draw(canvas);
        }
    }
}
