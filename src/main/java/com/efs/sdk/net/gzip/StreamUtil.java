package com.efs.sdk.net.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to its end through the caller's buffer.
 */
final class StreamUtil {
    private StreamUtil() {
    }

    static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
