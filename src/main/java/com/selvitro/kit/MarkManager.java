/*
 * Groups a screen's marks into two collections and treats them as one handle: point marks (handle
 * type 1, cast to AnnotationShape) and line marks (handle type 2, cast to TextAnnotation).
 * addMark, removeMark and countMarks dispatch on that type, while hitTest, draw, update,
 * visibility and clearing forward to both collections. addMark also raises one public flag per
 * shape property it sees; nothing in this class lowers the flags again, so they stay true after
 * the mark is removed or clearMarks runs.
 */
package com.selvitro.kit;

import android.graphics.Canvas;
import android.graphics.PointF;

public class MarkManager extends Handle {

    public PointMarkList pointMarks = new PointMarkList();
    public AnnotationGroup lineMarks = new AnnotationGroup();
    public boolean hasArc = false;
    public boolean hasDot = false;
    public boolean hasLine = false;
    public boolean hasBox = false;
    public boolean hasCross = false;
    public boolean hasRuler = false;
    public boolean hasLabel = false;

    @Override
    public Handle hitTest(PointF point) {
        // Line marks are tested first, so where a line mark and a point mark overlap, the line
        // mark is returned.
        Handle handle = lineMarks.hitTest(point);
        if(null != handle){
            return handle;
        }
        return pointMarks.hitTest(point);
    }

    public void removeMark(Handle mark) {
        // A handle whose type is neither 1 nor 2 is ignored here, just as in addMark.
        if (mark.getHandleType() == 2) {
            lineMarks.removeAnnotation((TextAnnotation) mark);
        } else if (mark.getHandleType() == 1) {
            pointMarks.removeMark((AnnotationShape) mark);
        }
    }

    public void clearMarks() {
        pointMarks.clearMarks();
        lineMarks.clearAnnotations();
    }

    public AnnotationShape getStartMark() {
        return pointMarks.getStartMark();
    }

    public AnnotationShape getEndMark() {
        return pointMarks.getEndMark();
    }

    public AnnotationShape getLeftMark() {
        return pointMarks.getLeftMark();
    }

    public AnnotationShape getRightMark() {
        return pointMarks.getRightMark();
    }

    public AnnotationShape getTopMark() {
        return pointMarks.getTopMark();
    }

    public AnnotationShape getBottomMark() {
        return pointMarks.getBottomMark();
    }

    public AnnotationShape getCenterMark() {
        return pointMarks.getCenterMark();
    }

    @Override
    public boolean isVisible() {
        // Reports visible only when both collections report visible.
        if (!pointMarks.isVisible()) {
            return false;
        }
        return lineMarks.isVisible();
    }

    @Override
    public void update() {
        pointMarks.update();
        lineMarks.update();
    }

    public void addMark(Handle mark) {
        if (mark.getHandleType() == 2) {
            lineMarks.addAnnotation((TextAnnotation) mark);
        } else if (mark.getHandleType() == 1) {
            // A type-1 handle that is not an AnnotationShape fails this cast with a
            // ClassCastException before any flag is touched.
            AnnotationShape shape = (AnnotationShape) mark;
            if (shape.isClosed()) {
                hasArc = true;
            }
            if (shape.isMovable()) {
                hasDot = true;
            }
            if (shape.isResizable()) {
                hasLine = true;
            }
            if (shape.isLocked()) {
                hasBox = true;
            }
            if (shape.isFixed()) {
                hasCross = true;
            }
            if (shape.isSelectable()) {
                hasRuler = true;
            }
            if (shape.isEditing()) {
                hasLabel = true;
            }
            pointMarks.addMark(shape);
        }
    }

    public int countMarks(final int type) {
        if (type == 2) {
            return lineMarks.getAnnotationCount();
        }
        if (type == 1) {
            return pointMarks.getMarkCount();
        }
        // Any type other than 1 or 2 counts both collections, e.g. 3 line marks and 4 point marks
        // give 7.
        int count = lineMarks.getAnnotationCount() + pointMarks.getMarkCount();
        return count;
    }

    @Override
    public void draw(Canvas canvas) {
        // Point marks are painted first, so line marks appear above them on the canvas.
        pointMarks.draw(canvas);
        lineMarks.draw(canvas);
    }
}
