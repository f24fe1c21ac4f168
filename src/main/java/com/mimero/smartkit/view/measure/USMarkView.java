/*
 * Hosts a MarkManager's measurement marks, drawing them and turning touch gestures into placing,
 * dragging and selecting marks. addMark registers a new mark and makes it pending, as draggedMark
 * for a shape or selectedLine for text. onTouchEvent then either keeps placing the pending shape
 * or hit-tests the manager to pick a mark to drag. The references draggedMark, selectedMark,
 * focusedLine and selectedLine point into the current manager, so setMarks clears them together.
 * Toggling clickable on touch-down decides whether super.onTouchEvent claims the rest of the
 * gesture.
 */
package com.mimero.smartkit.view.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.selvitro.kit.AnnotationShape;
import com.selvitro.kit.ClosedShape;
import com.selvitro.kit.Handle;
import com.selvitro.kit.MarkManager;
import com.selvitro.kit.PointMarkList;
import com.selvitro.kit.TextAnnotation;

/**
 * class that manages all the measurements markers
 * When you tap on the screen,
 *  It would go through all the handles to see if hit any .
 *  If so , it must be a gesture to drag the hitted point.
 *  Otherwise , should add a new point to the lines
 */
public class USMarkView extends View {

    public MarkManager marks;
    public AnnotationShape draggedMark;
    public AnnotationShape selectedMark;
    public TextAnnotation focusedLine;
    public TextAnnotation selectedLine;
    public boolean dragging = false;
    public float touchStartY;
    /**
     * Only the two-argument constructor sets this, to 7 mm in pixels; with the other constructors
     * it stays 0 and the offset touch point equals the finger point.
     */
    public float markSize ;

    public USMarkView(Context context) {
        super(context);
        marks = new MarkManager();
        draggedMark = null;
        selectedMark = null;
        selectedLine = null;
        focusedLine = null;
    }

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marks = new MarkManager();
        draggedMark = null;
        selectedMark = null;
        selectedLine = null;
        focusedLine = null;
        markSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 7, getResources().getDisplayMetrics());
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        marks = new MarkManager();
        draggedMark = null;
        selectedMark = null;
        selectedLine = null;
        focusedLine = null;
    }

    public void addMark(final Handle mark){
        // Only one pending mark at a time: nothing is added while a text line is selected or a
        // shape is still being dragged. selectedLine is cleared only by setMarks, so after a
        // type-2 mark, later calls return here until setMarks or resetMarks runs.
        if(selectedLine != null) return;
        if(draggedMark != null) return;
        // handle type 1: AnnotationShape, type 2: TextAnnotation
        if(mark.getHandleType() == 1 && marks.countMarks(1) >= 4) return;
        // Adding a fixed shape while the manager has a cross removes the right mark first and
        // clears the flag.
        if(mark.getHandleType() == 1 && marks.hasCross && ((AnnotationShape)mark).isFixed()){
            marks.removeMark(marks.getRightMark());
            marks.hasCross = false;
        }
        marks.update();
        marks.addMark(mark);
        // A new shape becomes the pending draggedMark that the next touch-down keeps placing.
        if(mark.getHandleType() == 1){
            draggedMark = (AnnotationShape)mark;
            draggedMark.setPad(true);
            selectedMark = null;
        }
        else if(mark.getHandleType() == 2){
            selectedLine = (TextAnnotation) mark;
            selectedLine.select();

            focusedLine = null;
        }
        invalidate();
        setClickable(true);
    }

    public void setMarks(MarkManager marks){
        // Clearing the references keeps them from pointing at marks of the previous manager.
        this.marks = marks;
        draggedMark = null;
        selectedMark = null;
        selectedLine = null;
        focusedLine = null;
        invalidate();
    }

    /**
     * nudge the current mark up.
     */
    public void nudgeMarkUp(){
        if(marks.getRightMark() != null){
            marks.getRightMark().nudgeUp();
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        marks.draw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The second bound is half of bottom, in the parent's coordinates, refreshed on every
        // layout pass.
        PointMarkList.setBounds(new AnnotationShape.Bounds(40, bottom / 2.0f, 420, 160));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fingerX = event.getX();
        float fingerY = event.getY();
        PointF touch = new PointF(fingerX, fingerY);
        // Point shifted up and left by 0.7 × markSize, about 4.9 mm with the two-argument
        // constructor, so an open shape is placed up-left of the fingertip rather than under it.
        PointF ltouch = new PointF((float) (fingerX - markSize * 0.7),(float) (fingerY - markSize * 0.7));
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                touchStartY = event.getY();

                if(draggedMark != null && !draggedMark.isVisible()){ // 继续操作未完成的mark, 此时mark有移动中心
                    if(draggedMark.isClosed()){ // 封闭图形使用手指中点移动
                        draggedMark.onPress(touch);
                    }else{ // 非封闭图形使用手指左上角移动
                        draggedMark.onPress(ltouch);
                        invalidate();
                        // Once placement makes the mark visible it stops being pending, so the
                        // next touch-down takes the hit-test branch below.
                        if(!draggedMark.isVisible()) {
                        }else{
                            draggedMark = null;
                        }
                        // check if it has a handle under it.  For editing.
                        Handle handle = marks.hitTest(ltouch);
                        if(handle!=null && handle.getHandleType()== 1) {
                            selectedMark = (AnnotationShape)handle;
                        }
                    }
                }
                else
                {
                    // Here hit-testing uses the finger point itself; a text hit sets focusedLine,
                    // which a miss leaves as it was.
                    marks.update();
                    selectedMark = null;
                    Handle handle = marks.hitTest(touch);
                    if(handle!=null){
                        if( handle.getHandleType()== 1)
                            selectedMark = (AnnotationShape)handle;
                        else if(handle.getHandleType()== 2)
                            focusedLine = (TextAnnotation) handle;
                    }else
                        selectedMark = null;
                }
                invalidate();

                if(selectedMark == null){// can not select a handle, it must be an action of adding a mark.
                    // super.onTouchEvent returns true only for a clickable view, and a view that
                    // declines the down event receives none of the gesture's later events. So with
                    // nothing selected the view gives up the gesture when no shape is pending or a
                    // closed shape is finished, and otherwise keeps the clickable state addMark
                    // set.
                    if(draggedMark != null){
                        if (draggedMark.isClosed() && ((ClosedShape)draggedMark).isFinished())
                            setClickable(false);
                    }else
                        setClickable(false);

                }
                else{
                    setClickable(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within 20 px of the top or 100 px of the bottom are ignored, so no mark
                // follows the finger into those strips.
                if(fingerY>getHeight()-100 || fingerY<20)
                {

                }
                else
                if(draggedMark != null && draggedMark.isClosed()){ // closed mark keep dragging till finger up
                    PointF ft = new PointF(event.getX(),event.getY());
                    draggedMark.onPress(ft);
                    invalidate();
                }
                else{
                    // Moving needs a selected shape with a handle; the raw finger position, not
                    // the offset point, is passed to moveBy.
                    if(selectedMark == null || selectedMark.getHandle() == null)
                        break;
                    dragging = false;
                    selectedMark.moveBy(event.getX(), event.getY());
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger gives a closed shape its last point and finishes it, which
                // ends its pending state.
                if(draggedMark != null && draggedMark.isClosed()){
                    PointF ft = new PointF(event.getX(),event.getY());
                    draggedMark.onPress(ft);
                    ((ClosedShape)draggedMark).finish();
                    draggedMark = null;
                }
                if(selectedMark != null){
                    selectedMark.hitTest(new PointF(-100, -100));
                    invalidate();
                }
                dragging = false;
                break;
        }

        // The clickable state chosen on the down event decides whether this returns true and the
        // view keeps receiving the gesture.
        return super.onTouchEvent(event);
    }

    /**
     * nudge the current mark down.
     */
    public void nudgeMarkDown()
    {
        if(marks.getRightMark() != null){
            marks.getRightMark().nudgeDown();
            invalidate();
        }
    }

    /**
     * Bounds come from the current height, because setMarks only invalidates and does not request
     * a layout pass.
     */
    public void resetMarks(MarkManager mark)
    {
        int h = getHeight();
        PointMarkList.setBounds(new AnnotationShape.Bounds(40, h / 2.0f, 420, 160));
        setMarks(mark);
    }

    public static Bitmap createAnchorBitmap(int width, boolean focused){
        return null;
    }

    public void clearMarks()
    {
        if(marks!=null)
        {
            marks.clearMarks();
            invalidate();
            // Resetting hasCross means the next fixed shape is added without removing the right
            // mark first.
            marks.hasCross = false;
        }
    }

}
