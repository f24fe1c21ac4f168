/*
 * Base handle whose methods are defaults: hitTest finds nothing, draw and update do nothing,
 * getHandleType returns 0 (HANDLE_NONE) and isVisible returns true, so subclasses override what
 * they need.
 */
package com.selvitro.kit;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.Serializable;

public class Handle implements Serializable {
    public static final int HANDLE_BODY = 1;
    public static final int HANDLE_EDGE = 2;
    public static final int HANDLE_NONE = 0;
    public static float defaultSize = 40.0f;
    public float radius = 40.0f;
    public float size = 40.0f;

    public void setSize(float sz) {
        this.size = sz;
    }

    public Handle hitTest(PointF pnt) {
        return null;
    }

    public void update() {
    }

    public void draw(Canvas c) {
    }

    public int getHandleType() {
        return 0;
    }

    public boolean isVisible() {
        return true;
    }
}
