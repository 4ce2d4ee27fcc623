/*
 * Reads an InputStream to its end into a byte array, in 8 KiB chunks, and decodes bytes with a
 * named charset; readString chains the two.
 */
package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamUtils {
    private StreamUtils() {
    }

    static String bytesToString(byte[] bytes, String charset) throws IOException {
        return new String(bytes, charset);
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        // read returns -1 only at the end of the stream, and a read may fill only part of the
        // buffer, so only count bytes are copied.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static String readString(InputStream in, String charset) throws IOException {
        return bytesToString(readBytes(in), charset);
    }
}
