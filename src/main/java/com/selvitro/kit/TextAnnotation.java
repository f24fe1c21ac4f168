/*
 * A handle that shows a white text label inside a rectangle and becomes selected through hit
 * testing. A hit inside the bounds marks it selected and returns it, update clears the mark, and
 * draw paints nothing while it is selected or has no bounds.
 */
package com.selvitro.kit;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.selvitro.kit.AnnotationShape.Bounds;

public class TextAnnotation extends Handle {
    public Bounds bounds = null;
    public boolean selected = false;
    public String label;

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public boolean isVisible() {
        return this.bounds != null;
    }

    public Bounds getBounds() {
        return this.bounds;
    }

    public String getLabel() {
        return this.label;
    }

    public void select() {
        this.selected = true;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getHandleType() {
        return 2;
    }

    @Override
    public Handle hitTest(PointF point) {
        // Selection is only set here; a null point or null bounds returns null and leaves it
        // unchanged.
        if (this.bounds != null && point != null && this.bounds.contains(point.x, point.y)) {
            this.selected = true;
            return this;
        }
        return null;
    }

    @Override
    public void update() {
        this.selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.bounds == null || this.selected) {
            return;
        }
        // A null or empty label falls back to the placeholder text.
        String displayText = (this.label != null && this.label.length() > 0) ? this.label : "ANNOTATE";
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);
        // Lines wrap at the bounds width, truncated to whole pixels. Translating to the top-left
        // corner places the layout, and save and restore keep that shift away from later drawing.
        StaticLayout textLayout = new StaticLayout(displayText, textPaint, (int) this.bounds.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        canvas.save();
        canvas.translate(this.bounds.left, this.bounds.top);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
