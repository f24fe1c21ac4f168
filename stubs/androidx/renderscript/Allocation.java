// Stand-in for the RenderScript support library (androidx.renderscript): a buffer of X by Y
// elements held in a plain byte array, row after row (X fastest), multi-byte elements little-endian.
package androidx.renderscript;

public class Allocation {
    private final Type type;
    public final byte[] data;

    private Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.getX() * type.getY() * type.getElement().size];
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** Bytes per row. */
    public long getStride() {
        return (long) type.getX() * type.getElement().size;
    }

    public void copy1DRangeFrom(int off, int count, int[] values) {
        int size = type.getElement().size;
        for (int i = 0; i < count; i++) {
            for (int b = 0; b < size; b++) {
                data[(off + i) * size + b] = (byte) (values[i] >> (8 * b));
            }
        }
    }

    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, byte[] values) {
        int size = type.getElement().size;
        for (int row = 0; row < h; row++) {
            System.arraycopy(values, row * w * size, data, ((yoff + row) * type.getX() + xoff) * size, w * size);
        }
    }

    public void copy2DRangeTo(int xoff, int yoff, int w, int h, byte[] values) {
        int size = type.getElement().size;
        for (int row = 0; row < h; row++) {
            System.arraycopy(data, ((yoff + row) * type.getX() + xoff) * size, values, row * w * size, w * size);
        }
    }
}
