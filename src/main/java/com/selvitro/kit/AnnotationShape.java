/*
 * Holds the shared state of an annotation drawn on a canvas: its rectangular bounds, a display
 * scale, time and speed scale factors, a selection flag and an anchor type. Hit testing runs
 * against the bounds. The nested Bounds type does the point-in-rectangle test and makes offset
 * copies, and AnchorHandle picks and draws a square anchor glyph around a center point. Most
 * capability queries answer false here and the press and nudge hooks do nothing, so concrete
 * shapes supply moveBy and any further behavior.
 */
package com.selvitro.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.mimero.smartkit.view.measure.USMarkView;

import java.io.Serializable;

public abstract class AnnotationShape extends Handle implements Serializable {
    /**
     * Stays null until setBounds is called, and containsPoint treats a null bounds as a miss.
     */
    public Bounds bounds;
    public float scale;
    public int anchorType;
    public int baseLineIndex;
    public boolean selected;
    public float timeScale;
    public float speedScale;
    public boolean pad;
    public boolean updatePWAngle;
    /**
     * Static, so every shape shares this one context, which is set through setAppContext.
     */
    public static Context appContext;

    /**
     * Starts unselected with no bounds, all three scale factors at 1 and baseLineIndex at 2, while
     * anchorType keeps the int default 0.
     */
    public AnnotationShape() {
        this.bounds = null;
        this.selected = false;
        this.scale = 1.0f;
        this.timeScale = 1.0f;
        this.speedScale = 1.0f;
        this.baseLineIndex = 2;
        this.pad = false;
        this.updatePWAngle = true;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public void setScale(float f) {
        this.scale = f;
    }

    public boolean containsPoint(PointF point) {
        return this.bounds != null && this.bounds.contains(point.x, point.y);
    }

    public abstract void moveBy(float f, float f2);

    public int getAnchorType() {
        return this.anchorType;
    }

    public Bounds getBounds() {
        return this.bounds;
    }

    @Override // com.selvitro.kit.Handle
    public boolean isVisible() {
        return true;
    }

    @Override // com.selvitro.kit.Handle
    public int getHandleType() {
        return 1;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setAnchorType(int type) {
        this.anchorType = type;
    }

    public void setBaseLineIndex(int index) {
        this.baseLineIndex = index;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setUpdatePWAngle(boolean flag) {
        this.updatePWAngle = flag;
    }

    public void setSpeedScale(float speedScale) {
        this.speedScale = speedScale;
    }

    public void setPad(boolean pad) {
        this.pad = pad;
    }

    public static class Bounds implements Serializable {
        public float left;
        public float top;
        public float width;
        public float height;

        public Bounds(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns a new Bounds and leaves this one unchanged, so a caller must store the result to
         * move a shape.
         */
        public Bounds offset(float dx, float dy) {
            return new Bounds(this.left + dx, this.top + dy, this.width, this.height);
        }

        /**
         * Half-open on each axis: with left 10 and width 20, x = 10 is inside and x = 30 is not,
         * so adjacent rectangles never both claim a border point.
         */
        public boolean contains(float x, float y) {
            return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
        }
    }

    public static class AnchorHandle implements Serializable {
        public float centerX;
        public float centerY;
        public Bitmap normalImage;
        public Bitmap selectedImage;
        public int anchorType;
        public static final int ANCHOR_KIND_0 = 0;
        public static final int ANCHOR_KIND_1 = 1;
        public static final int ANCHOR_KIND_2 = 2;
        public static final int ANCHOR_KIND_3 = 3;
        public static final int ANCHOR_KIND_4 = 4;

        public AnchorHandle(float centerX, float centerY, int anchorType) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.anchorType = anchorType;
        }

        /**
         * Uses a square tolerance of 40 on each axis with strict comparison: for a center at (100,
         * 100), (139, 139) is picked but (140, 100) is not.
         */
        public AnchorHandle pick(PointF pointF) {
            if (Math.abs(pointF.x - this.centerX) < 40.0f && Math.abs(pointF.y - this.centerY) < 40.0f) {
                return this;
            }
            return null;
        }

        public void draw(Canvas canvas, boolean isSelected) {
            Bitmap normal = USMarkView.createAnchorBitmap(this.anchorType, false);
            Bitmap selected = USMarkView.createAnchorBitmap(this.anchorType, true);
            float width = normal.getWidth();
            float height = normal.getHeight();
            Matrix matrix = new Matrix();
            // Scales the whole source glyph to a defaultSize by defaultSize square, whatever the
            // glyph's own size; width and height come from the normal variant.
            matrix.setScale(defaultSize / width, defaultSize / height);
            Bitmap scaled = isSelected ? Bitmap.createBitmap(selected, 0, 0, (int) width, (int) height, matrix, true) : Bitmap.createBitmap(normal, 0, 0, (int) width, (int) height, matrix, true);
            // Shifting by half of defaultSize centers the glyph on (centerX, centerY).
            canvas.drawBitmap(scaled, this.centerX - (defaultSize / 2.0f), this.centerY - (defaultSize / 2.0f), null);
        }
    }

    public boolean isMovable() {
        return false;
    }

    public boolean isResizable() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isFixed() {
        return false;
    }

    public boolean isEditing() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    public void onPress(PointF pointF) {
    }

    public void nudgeDown() {
    }

    public void setBitmaps(Bitmap bitmap, Bitmap bitmap2) {
    }

    public void nudgeUp() {
    }

    public AnchorHandle getHandle() {
        return null;
    }

    @Override // com.selvitro.kit.Handle
    public Handle hitTest(PointF pointF) {
        return null;
    }

    // Returns the value of the row whose key is closest to calcLength, or -1 when calcLength is outside the table's key range.
    public int lookupNearestValue(float calcLength, int[][] table) {
        if (table == null) {
            return -1;
        }
        // A one-row table returns its value for any length, because this check comes before the
        // range check.
        if (table.length == 1) {
            return table[0][1];
        }
        // The first and last keys bound the accepted range, so rows are expected in ascending key
        // order.
        if ((calcLength < table[0][0]) | (calcLength > table[table.length - 1][0])) {
            return -1;
        }
        int i = 0;
        float distance = Math.abs(table[0][0] - calcLength);
        for (int j = 1; j < table.length; j++) {
            float them = Math.abs(table[j][0] - calcLength);
            // Strict comparison keeps the earlier row on a tie: with keys 10, 20 and 30 and
            // calcLength 15, both near distances are 5 and row 0 wins, while calcLength 16 gives
            // distances 6, 4 and 14 and picks row 1.
            if (them < distance) {
                distance = them;
                i = j;
            }
        }
        return table[i][1];
    }
}
