/*
 * Copies between int arrays, byte lists and byte arrays, and appends a prefix of a byte array to a
 * list. Each method is a standalone copy loop with no shared state.
 */
package com.selvitro.kit;

import java.util.ArrayList;

public class ByteUtils {

    /**
     * Keeps the low 8 bits of each value.
     */
    public static byte[] toByteArray(int[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits survive the cast: 300 (0x12C) becomes 44, and -1 stays -1
            // (0xFF).
            result[i] = (byte) values[i];
        }
        return result;
    }

    public static byte[] toByteArray(ArrayList<Byte> values) {
        byte[] result = new byte[values.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Appends the first len bytes of data.
     */
    public static void appendBytes(ArrayList<Byte> list, byte[] data, int len) {
        // If len is larger than data.length, the first data.length bytes are added and then
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < len; i++) {
            list.add(data[i]);
        }
    }
}
