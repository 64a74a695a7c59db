/*
 * Passes every character from the bulk read through unchanged and echoes it to standard output in
 * escaped form, as "[r] " lines. Reader's single-character read goes through the bulk read, so it
 * is echoed as well.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.Reader;

import org.jallerex.utils.lang.HexEncoder;

/**
 * For debugging purposes, that is to see exactly, what is returned by streams
 */
public class DebugReader extends Reader {
  private static final int LINE_LENGTH = 80;

  private Reader inner;

  public DebugReader(Reader inner) {
    this.inner = inner;
  }

  private StringBuilder b = new StringBuilder();

  /**
   * Same line splitting as the byte version: pieces are appended until one would reach
   * LINE_LENGTH, which prints the buffer and starts a new line.
   */
  private void flush(String s) {
    if (b.length() + s.length() < LINE_LENGTH) {
      b.append(s);
    }
    else if (b.length() + s.length() == LINE_LENGTH) {
      flushLine();
      b.setLength(0);
      flush(s);
    }
    else {
      int t = LINE_LENGTH - b.length();
      flush(s.substring(0, t));
      flush(s.substring(t));
    }
  }

  @Override
  public void close() throws IOException {
    if (b.length() > 0) {
      flushLine();
      b.setLength(0);
    }
    inner.close();
  }

  private void flushLine() {
    System.out.println("[r] " + b);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int r = inner.read(cbuf, off, len);
    // Only the r characters actually read are echoed; at end of stream r is -1 and the loop runs
    // zero times.
    for (int i = 0; i < r; i++) {
      processChar(cbuf[i + off]);
    }
    return r;
  }

  private void processChar(char c) {
    if (c != -1) {
      if (c == '\\') {
        flush("\\\\");
      }
      else if (c >= 32 && c < 128) {
        flush(String.valueOf(c));
      }
      else if (c == '\r') {
        flush("\\r");
      }
      else if (c == '\n') {
        flush("\\n");
      }
      else if (c == '\t') {
        flush("\\t");
      }
      else {
        flush("\\u" + HexEncoder.toHex(c, 4));
      }
    }
  }

}
