/*
 * A Path that also records its points in a serializable list, so the shape can be rebuilt later
 * with toPath. moveTo starts the list afresh, lineTo appends to it, and reset clears both the
 * geometry and the list. set copies only the Path geometry and leaves the list as it was.
 */
package com.selvitro.kit;

import android.graphics.Path;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordedPath extends Path implements Serializable {
    private ArrayList<PathPoint> points = new ArrayList<>();

    public Path toPath() {
        // Returns null when nothing is recorded. Otherwise it builds a new closed Path from the
        // first point through each later one, so three points give a triangle.
        if (this.points.size() == 0) {
            return null;
        }
        Path clonePath = new Path();
        clonePath.moveTo(this.points.get(0).x, this.points.get(0).y);
        for (int i = 1; i < this.points.size(); i++) {
            clonePath.lineTo(this.points.get(i).x, this.points.get(i).y);
        }
        clonePath.close();
        return clonePath;
    }

    public ArrayList<PathPoint> getPoints() {
        return this.points;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        PathPoint pt = new PathPoint(x, y);
        this.points.add(pt);
        Log.d("ttt", "lineTo: ");
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        this.points.clear();
        PathPoint pt = new PathPoint(x, y);
        this.points.add(pt);
        Log.d("ttt", "moveTo: ");
    }

    @Override
    public void reset() {
        super.reset();
        this.points.clear();
    }

    @Override
    public void set(Path src) {
        super.set(src);
    }

    /**
     * Appends to the list only and leaves the Path geometry unchanged, so toPath can differ from
     * the drawn path.
     */
    public void addPoints(ArrayList<PathPoint> newPoints) {
        this.points.addAll(newPoints);
    }

    public static class PathPoint implements Serializable {
        public float x;
        public float y;

        public PathPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
