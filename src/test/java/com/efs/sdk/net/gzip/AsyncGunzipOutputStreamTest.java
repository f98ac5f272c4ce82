/*
 * Checks AsyncGunzipOutputStream end to end: gzip bytes written in pieces must reach the sink
 * decompressed by close, and bytes that are not gzip must make close throw.
 */
package com.efs.sdk.net.gzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class AsyncGunzipOutputStreamTest {

    @Test
    public void gzipWrittenInComesOutDecompressed() throws IOException {
        byte[] plain = new byte[6000];
        // A fixed seed keeps the 6000 bytes the same on every run.
        new Random(7).nextBytes(plain);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(plain);
        }
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        AsyncGunzipOutputStream stream = AsyncGunzipOutputStream.open(sink);
        byte[] bytes = gz.toByteArray();
        // Writes 1000 bytes at a time, so the gzip data arrives split across several write calls,
        // and the last call carries the remainder.
        for (int i = 0; i < bytes.length; i += 1000) {
            stream.write(bytes, i, Math.min(1000, bytes.length - i));
        }
        // The sink is read only after close, the point by which the test expects every
        // decompressed byte to be there.
        stream.close();
        assertArrayEquals(plain, sink.toByteArray());
    }

    @Test
    public void bytesThatAreNotGzipFailOnClose() throws IOException {
        AsyncGunzipOutputStream stream = AsyncGunzipOutputStream.open(new ByteArrayOutputStream());
        stream.write("not gzip at all".getBytes());
        // The bad input is only written, never rejected there; the test expects the failure to
        // surface from close.
        assertThrows(IOException.class, stream::close);
    }
}
