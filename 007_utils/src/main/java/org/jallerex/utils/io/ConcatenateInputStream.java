/*
 * Reads several input streams back to back as one stream, moving to the next when the current one
 * reports end of stream. Closing it closes all of them.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to concatenate the given {@link InputStream}'s to a single {@link InputStream}.
 */
public class ConcatenateInputStream extends InputStream {

  private InputStream[] inputStreams;

  /**
   * Index of the stream being read; it equals inputStreams.length once all are exhausted, so an
   * empty array reports end of stream at once.
   */
  private int position;

  public ConcatenateInputStream(InputStream... inputStreams) {
    this.inputStreams = inputStreams;
  }

  @Override
  public int read() throws IOException {
    if (position == inputStreams.length) return -1;
    int r;
    do {
      r = inputStreams[position].read();
    }
    while (r == -1 && ++position < inputStreams.length);
    return r;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (position == inputStreams.length) return -1;
    int r;
    do {
      r = inputStreams[position].read(b, off, len);
    }
    while (r == -1 && ++position < inputStreams.length);
    return r;
  }

  @Override
  public void close() throws IOException {
    for (int i = 0; i < inputStreams.length; i++) {
      inputStreams[i].close();
    }
  }

}
