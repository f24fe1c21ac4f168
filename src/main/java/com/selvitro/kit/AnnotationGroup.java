/*
 * Combines TextAnnotation children into one composite that is itself a TextAnnotation, and
 * forwards drawing, updating, hit testing and visibility to the children in list order. The child
 * list is created on the first addAnnotation call, and every other method treats a null list as
 * empty.
 */
package com.selvitro.kit;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

public class AnnotationGroup extends TextAnnotation {
    public ArrayList<TextAnnotation> annotations;

    public void addAnnotation(TextAnnotation annotation) {
        if (annotations == null) {
            annotations = new ArrayList<>();
        }
        // A null argument still creates the list but is not stored, so no child is ever null and
        // draw, update and hitTest can call children without checks.
        if (annotation != null) {
            annotations.add(annotation);
        }
    }

    public void removeAnnotation(TextAnnotation annotation) {
        if (annotation == null) {
            return;
        }
        if (annotations != null) {
            int i = 0;
            while (true) {
                if (i < annotations.size()) {
                    // Compares by reference, not equals, and removes only the first match, so a
                    // child added twice stays in the list once.
                    if (annotations.get(i) == annotation) {
                        annotations.remove(i);
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
    }

    public int getAnnotationCount() {
        if (annotations != null) {
            return annotations.size();
        }
        return 0;
    }

    public void clearAnnotations() {
        if (annotations != null) {
            annotations.clear();
        }
    }

    @Override
    public void draw(Canvas c) {
        if (annotations != null) {
            for (int i = 0; i < annotations.size(); i++) {
                annotations.get(i).draw(c);
            }
        }
    }

    @Override
    public void update() {
        if (annotations != null) {
            for (int i = 0; i < annotations.size(); i++) {
                annotations.get(i).update();
            }
        }
    }

    @Override
    public Handle hitTest(PointF pnt) {
        if (annotations == null) {
            return null;
        }
        // Children are tried in insertion order, so the earliest added child that returns a handle
        // wins over later ones.
        for (int i = 0; i < annotations.size(); i++) {
            Handle handle = annotations.get(i).hitTest(pnt);
            if (handle != null) {
                return handle;
            }
        }
        return null;
    }

    @Override
    public boolean isVisible() {
        // The group counts as visible only when every child is visible; an empty or never-filled
        // group reports true.
        if (annotations != null) {
            for (int i = 0; i < annotations.size(); i++) {
                if (!annotations.get(i).isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }
}
