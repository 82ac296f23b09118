/*
 * Wraps an input stream so that each byte count a read returns is added to a RequestMetric. The
 * metric is asked to report when a read reaches end of stream, and again when the stream is
 * closed. All other calls pass straight through to the wrapped stream.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;

final class MeteredInputStream extends InputStream {
    private final RequestMetric metrics;
    private final InputStream wrapped;
    
    public MeteredInputStream(InputStream wrapped, RequestMetric metrics) {
        this.wrapped = wrapped;
        this.metrics = metrics;
    }

    @Override
    public final int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public final void close() throws IOException {
        wrapped.close();
        // The wrapped stream is closed first, so a close that throws never reaches reportMetrics.
        metrics.reportMetrics();
    }

    @Override
    public final void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public final int read() throws IOException {
        int value;
        // The value read is the byte itself, so one byte is counted.
        if ((value = wrapped.read()) == -1) {
            metrics.reportMetrics();
        } else {
            metrics.addResponseBytes(1);
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        int bytes;
        // Counts the number the wrapped stream actually returned, not buffer.length, so a return
        // of 0 adds nothing.
        if ((bytes = wrapped.read(buffer)) == -1) {
            metrics.reportMetrics();
        } else {
            metrics.addResponseBytes(bytes);
        }
        return bytes;
    }

    @Override
    public final int read(byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        int bytesRead;
        if ((bytesRead = wrapped.read(buffer, byteOffset, byteCount)) == -1) {
            metrics.reportMetrics();
        } else {
            metrics.addResponseBytes(bytesRead);
        }
        return bytesRead;
    }

    @Override
    public final void reset() throws IOException {
        // Bytes counted after the mark are not subtracted, so data read again after reset is
        // counted a second time.
        wrapped.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        // Skipped bytes never reach addResponseBytes, so they are left out of the response size.
        return wrapped.skip(byteCount);
    }
}
