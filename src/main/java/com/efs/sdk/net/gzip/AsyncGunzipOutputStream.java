/*
 * Decompresses gzip data while it is being written. Bytes written to the returned stream go
 * through a pipe to a task on a shared thread pool. That task reads them through a GZIPInputStream
 * and copies the inflated bytes to the caller's stream. Instances come only from open. close ends
 * the pipe's input, then blocks until the task has finished and rethrows the task's failure.
 */
package com.efs.sdk.net.gzip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压缩
 */
public final class AsyncGunzipOutputStream extends FilterOutputStream {
    /**
     * A cached pool reuses idle threads or starts new ones, because each task blocks on its pipe
     * for as long as its stream stays open.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Future<Void> future;

    private AsyncGunzipOutputStream(OutputStream outputStream, Future<Void> future) {
        super(outputStream);
        this.future = future;
    }

    public static AsyncGunzipOutputStream open(OutputStream outputStream) {
        try {
            PipedInputStream pipedInputStream = new PipedInputStream();
            PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
            // The task is started before the stream is returned. Writes from this thread are then
            // read on a pool thread, since Java pipes can deadlock when one thread both writes and
            // reads.
            Future<Void> future = EXECUTOR.submit(new GunzipTask(pipedInputStream, outputStream));
            return new AsyncGunzipOutputStream(pipedOutputStream, future);
        } catch (Throwable e) {
            // Passes on the checked IOException from the pipe constructor without declaring it.
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            // Closing the pipe's writing end gives the task end of input, so its copy loop can
            // finish.
            super.close();
        } catch (Throwable e) {
            // 关闭失败时仍等待解压任务结束，并抛出原始异常
            try {
                awaitResult(future);
            } catch (IOException ignored) {
            }
            throw e;
        }
        // Once this returns, every inflated byte has been written and the destination has been
        // closed by the task.
        awaitResult(future);
    }

    /** 同步等待结果。 */
    private static <T> T awaitResult(Future<T> future) throws IOException {
        try {
            // Interrupts are swallowed and the wait is retried, so close always waits for the task
            // to end.
            for (;;) {
                try {
                    return future.get();
                } catch (InterruptedException ignored) {
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            ThrowableUtil.propagateIfInstanceOf(cause, IOException.class);
            ThrowableUtil.propagateIfInstanceOf(cause, Error.class);
            ThrowableUtil.propagateIfInstanceOf(cause, RuntimeException.class);
            // Reached only for a cause that none of the checks above threw; it is wrapped
            // unchecked.
            throw new RuntimeException(cause);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast is erased, so the throwable leaves as it is, even when it is checked. The
        // return type lets callers write throw.
        throw (T) t;
    }

    static final class GunzipTask implements Callable<Void> {
        private final InputStream inputStream;

        private final OutputStream outputStream;

        public GunzipTask(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        @Override
        public final Void call() throws IOException {
            // The constructor reads the gzip header, so this blocks until the writer sends its
            // first bytes. Both streams are closed even when that header is bad.
            GZIPInputStream gzipInputStream = null;
            try {
                gzipInputStream = new GZIPInputStream(inputStream);
                // Copies through a 1024-byte buffer until the gzip stream ends.
                StreamUtil.copy(gzipInputStream, outputStream, new byte[1024]);
            } finally {
                (gzipInputStream != null ? gzipInputStream : inputStream).close();
                outputStream.close();
            }
            return null;
        }
    }
}
