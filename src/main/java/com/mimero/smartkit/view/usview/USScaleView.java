/*
 * Draws a vertical depth ruler along the view's left edge, with triangle markers for focus depths.
 * Depths become pixels by dividing by scale, and the ruler's ticks start at startPoint.y.
 * setFocusMarkers builds its green marker paths at once, while setFocus only stores positions and
 * a color that onDraw turns into triangles on the next draw.
 */
package com.mimero.smartkit.view.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class USScaleView extends View {
    /**
     * Divisor from depth to pixels; applyScale can skip the redraw so that several changes cost
     * one invalidate.
     */
    public double scale = 0.2;
    public PointF startPoint;
    public float[] focusPositions;
    public int markColor;
    public Path[] markers;
    
    public USScaleView(Context context) {
        super(context);
    }

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScale(float scale){
        applyScale(scale, true);
    }

    public void applyScale(float scale, boolean refresh){
        this.scale = scale;
        if(refresh) invalidate();
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    public void setFocusMarkers(float[] markers){
        // A non-positive first depth returns early and keeps any earlier paths; the array needs at
        // least two entries. A depth of 10 at scale 0.2 puts the tip at y = 50.
        if(markers[0] <= 0) return;
        this.markers = new Path[2];
        this.markers[0] = new Path();
        this.markers[0].moveTo(0, (float) (markers[0] / scale));
        this.markers[0].lineTo(20, (float) (markers[0] / scale) - 15);
        this.markers[0].lineTo(20, (float) (markers[0] / scale) + 15);
        this.markers[0].close();

        // The second marker exists only for a positive second depth.
        if(markers[1] > 0) {
            this.markers[1] = new Path();
            this.markers[1].moveTo(0, (float) (markers[1] / scale));
            this.markers[1].lineTo(20, (float) (markers[1] / scale) - 15);
            this.markers[1].lineTo(20, (float) (markers[1] / scale) + 15);
        }
        else this.markers[1] = null;
        invalidate();
    }

    /**
     * Sets the focus positions drawn on the scale and their color.
     */
    public void setFocus(float[] markers, int color){
        // There is no invalidate here, so the new positions appear on the next draw.
        focusPositions = markers;
        this.markColor = color;
    }

    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_GREEN = 0xFF00FF00;

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();

        // 画刻度尺
        Paint paint = new Paint();
        paint.setColor(COLOR_WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5.0f);
        canvas.drawLine(0, 0, 0, h, paint);
        // tick spacing: 5 units at the current scale
        int tickMm = 5;
        // Like the marker positions, the spacing divides by scale (mm per px), with the 0.98 of
        // the distance marks: 5 mm at the default 0.2 gives about 25.5 px.
        float gap = (float)(tickMm / scale / 0.98f);
        // startPoint must be set before the first draw.
        float startY = startPoint.y;
        int i = 1;
        while (startY <= h) {
            // Ticks alternate, starting with a full-width one; every second tick spans 60% of the
            // width.
            if(((i ++ ) & 0x01) == 1) {
                canvas.drawLine(0, startY, w, startY, paint);
            }else{
                canvas.drawLine(0, startY, w * 0.6f, startY, paint);
            }
            startY += gap;
        }

        // The paths of setFocusMarkers, in green.
        if (markers != null) {
            paint.setColor(COLOR_GREEN);
            for (Path marker : markers) {
                if (marker != null) canvas.drawPath(marker, paint);
            }
        }

        paint.setColor(markColor);
        if(focusPositions != null){
            // Each triangle's tip sits on the left edge at the depth in pixels, and the triangle
            // is 20 px wide and 30 px tall.
            for(int ii = 0; ii < focusPositions.length; ii++) {
                Path path = new Path();
                path.moveTo(0, (float) (focusPositions[ii] / scale));
                path.lineTo(20, (float) (focusPositions[ii] / scale - 15));
                path.lineTo(20, (float) (focusPositions[ii] / scale + 15));
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }
}
