// Stand-in for the RenderScript support library (androidx.renderscript): a buffer of X by Y
// elements held in a plain byte array, row after row (X fastest), multi-byte elements little-endian.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unlike the library class, it keeps the elements in a public Java byte array and checks no
 * element type when copying.
 */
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

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(Type.createX(rs, e, count));
    }

    /** Four bytes per pixel (R, G, B, A), holding the bitmap's pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(Type.createXY(rs, Element.U8_4(rs), bitmap.getWidth(), bitmap.getHeight()));
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(allocation.data));
        return allocation;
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
                // Each int is cut to the element's size in little-endian bytes, so a U8 element
                // keeps only the low byte; the library rejects int arrays for elements that are
                // not 32-bit.
                data[(off + i) * size + b] = (byte) (values[i] >> (8 * b));
            }
        }
    }

    public void copy1DRangeFrom(int off, int count, byte[] values) {
        int size = type.getElement().size;
        System.arraycopy(values, 0, data, off * size, count * size);
    }

    public void copyFrom(byte[] values) {
        System.arraycopy(values, 0, data, 0, data.length);
    }

    public void copyFrom(int[] values) {
        buffer().asIntBuffer().put(values, 0, data.length / 4);
    }

    public void copyFrom(float[] values) {
        buffer().asFloatBuffer().put(values, 0, data.length / 4);
    }

    public void copyFrom(Allocation other) {
        System.arraycopy(other.data, 0, data, 0, data.length);
    }

    public void copyTo(byte[] values) {
        System.arraycopy(data, 0, values, 0, data.length);
    }

    public void copyTo(int[] values) {
        buffer().asIntBuffer().get(values, 0, data.length / 4);
    }

    public void copyTo(float[] values) {
        buffer().asFloatBuffer().get(values, 0, data.length / 4);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    private ByteBuffer buffer() {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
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
