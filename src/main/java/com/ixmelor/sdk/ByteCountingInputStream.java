/*
 * Wraps a response body stream so that every byte handed back by a read is added to a
 * NetworkMetric's response body size. The metric is told to report once the wrapped stream signals
 * end of stream, and again when this stream is closed. Mark, reset, skip and available pass
 * straight through to the wrapped stream and leave the metric unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;

final class ByteCountingInputStream
extends InputStream {
    private final InputStream delegate;
    /**
     * Receives the byte counts and the report calls; it is supplied by the caller.
     */
    private final NetworkMetric tracker;

    public ByteCountingInputStream(InputStream inputStream, NetworkMetric requestMetric) {
        this.delegate = inputStream;
        this.tracker = requestMetric;
    }

    @Override
    public final int available()
    throws IOException {
        return this.delegate.available();
    }

    @Override
    public final void close()
    throws IOException {
        // The delegate is closed before report is called, so an IOException from close leaves this
        // report call unmade.
        this.delegate.close();
        this.tracker.report();
    }

    @Override
    public final void mark(int readLimit) {
        this.delegate.mark(readLimit);
    }

    @Override
    public final boolean markSupported() {
        return this.delegate.markSupported();
    }

    @Override
    public final int read()
    throws IOException {
        int value = this.delegate.read();
        // A return of -1 means end of stream; nothing is counted for it and the metric reports
        // instead.
        if (value == -1) {
            this.tracker.report();
        } else {
            this.tracker.addResponseBodySize(1);
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer)
    throws IOException {
        int count = this.delegate.read(buffer);
        if (count == -1) {
            this.tracker.report();
        } else {
            // Count is the number of bytes actually read, which may be less than the buffer
            // length, e.g. 300 for an 8192-byte buffer; a zero-length read adds 0.
            this.tracker.addResponseBodySize(count);
        }
        return count;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length)
    throws IOException {
        int count = this.delegate.read(buffer, offset, length);
        if (count == -1) {
            this.tracker.report();
        } else {
            this.tracker.addResponseBodySize(count);
        }
        return count;
    }

    @Override
    public final void reset()
    throws IOException {
        this.delegate.reset();
    }

    @Override
    public final long skip(long byteCount)
    throws IOException {
        return this.delegate.skip(byteCount);
    }
}
