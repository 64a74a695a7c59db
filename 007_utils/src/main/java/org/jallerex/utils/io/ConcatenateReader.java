/*
 * Reads the given readers in order as one, moving on when the current reader returns -1, and
 * closes every reader on close.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Allows to concatenate the given {@link Reader}'s to a single {@link Reader}.
 */
public class ConcatenateReader extends Reader {

  private Reader[] readers;

  private int position;

  public ConcatenateReader(Reader... readers) {
    this.readers = readers;
  }

  @Override
  public int read() throws IOException {
    if (position == readers.length) return -1;
    int r;
    do {
      r = readers[position].read();
    }
    while (r == -1 && ++position < readers.length);
    return r;
  }

  @Override
  public int read(char[] b, int off, int len) throws IOException {
    if (position == readers.length) return -1;
    int r;
    do {
      r = readers[position].read(b, off, len);
    }
    while (r == -1 && ++position < readers.length);
    return r;
  }

  @Override
  public void close() throws IOException {
    for (int i = 0; i < readers.length; i++) {
      readers[i].close();
    }
  }

}
