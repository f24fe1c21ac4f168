package com.selvitro.kit;

/**
 * A mark drawn as a closed outline: it takes points while the finger moves and is finished when
 * the finger lifts.
 */
public abstract class ClosedShape extends AnnotationShape {
    private boolean finished = false;

    @Override
    public boolean isClosed() {
        return true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }
}
