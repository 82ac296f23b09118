/*
 * Wraps an OutputStream so that request writes are measured on a RequestMetric: each write marks
 * the request as sent, forwards the bytes, then adds their count. close and flush pass straight
 * through.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;

final class MeteredOutputStream extends OutputStream {
  private OutputStream delegate = null;
  private RequestMetric metrics = null;

  public MeteredOutputStream(OutputStream delegate, RequestMetric metrics) {
    this.delegate = delegate;
    this.metrics = metrics;
  }

  @Override
  public final void close()
      throws IOException {
    this.delegate.close();
  }

  @Override
  public final void flush()
      throws IOException {
    this.delegate.flush();
  }

  @Override
  public final void write(byte[] buffer)
      throws IOException {
    this.metrics.markRequestSent();
    this.delegate.write(buffer);
    this.metrics.addRequestBytes(buffer.length);
  }

  @Override
  public final void write(byte[] buffer, int offset, int length)
      throws IOException {
    this.metrics.markRequestSent();
    this.delegate.write(buffer, offset, length);
    // Counted only after the delegate returns, so a write that throws adds nothing; only length is
    // counted, not offset.
    this.metrics.addRequestBytes(length);
  }

  @Override
  public final void write(int oneByte)
      throws IOException {
    this.metrics.markRequestSent();
    this.delegate.write(oneByte);
    this.metrics.addRequestBytes(1L);
  }
}
