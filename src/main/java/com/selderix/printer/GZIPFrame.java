package com.selderix.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Frames data for the print server: the two bytes "GZ", the length of the body as 4 bytes
 * (big-endian), then the body, which is the data gzipped.
 */
public class GZIPFrame {

    public static byte[] codec(byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteBuffer.allocate(6 + body.size())
                .put((byte) 'G').put((byte) 'Z')
                .putInt(body.size())
                .put(body.toByteArray())
                .array();
    }
}
