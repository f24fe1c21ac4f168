// Stand-in for the RenderScript support library (androidx.renderscript): the element kinds the kit
// uses, by their size in bytes.
package androidx.renderscript;

/**
 * Holds only a byte size, so U8 and I8 cannot be told apart, unlike the library's typed elements.
 */
public class Element {
    public final int size;

    private Element(int size) {
        this.size = size;
    }

    public static Element U8(RenderScript rs) {
        return new Element(1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }

    public static Element I8(RenderScript rs) {
        return new Element(1);
    }

    public static Element U16(RenderScript rs) {
        return new Element(2);
    }

    public static Element I16(RenderScript rs) {
        return new Element(2);
    }

    public static Element I32(RenderScript rs) {
        return new Element(4);
    }

    public static Element U32(RenderScript rs) {
        return new Element(4);
    }

    public static Element F32_2(RenderScript rs) {
        return new Element(8);
    }

    public static Element F32(RenderScript rs) {
        return new Element(4);
    }

    public int getBytesSize() {
        return size;
    }
}
