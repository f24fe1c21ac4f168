// Stand-in for the RenderScript support library (androidx.renderscript): an element kind with an
// X by Y size.
package androidx.renderscript;

public class Type {
    private final Element element;
    private final int x;
    private final int y;

    private Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public static Type createX(RenderScript rs, Element e, int x) {
        // Y is stored as 1, while the library's one-dimensional types report getY() as 0.
        return new Type(e, x, 1);
    }

    public static Type createXY(RenderScript rs, Element e, int x, int y) {
        return new Type(e, x, y);
    }

    public Element getElement() {
        return element;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y = 1;

        public Builder(RenderScript rs, Element e) {
            this.element = e;
        }

        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Type create() {
            return new Type(element, x, y);
        }
    }
}
