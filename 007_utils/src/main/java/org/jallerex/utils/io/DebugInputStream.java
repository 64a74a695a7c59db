/*
 * Wraps an input stream, passes every byte through unchanged and echoes it to standard output in
 * escaped form, one "[s] " line at a time. Bulk reads are echoed too, because InputStream's
 * default bulk read calls read() once per byte.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

import org.jallerex.utils.lang.HexEncoder;

/**
 * For debugging purposes, that is to see exactly, what is returned by streams
 */
public class DebugInputStream extends InputStream {
  private static final int LINE_LENGTH = 80;

  private InputStream inner;

  public DebugInputStream(InputStream inner) {
    this.inner = inner;
  }

  private StringBuilder b = new StringBuilder();

  @Override
  public int read() throws IOException {
    int r = inner.read();
    if (r != -1) {
      // Backslash is doubled so that a literal backslash can be told apart from the escapes
      // written below.
      if (r == '\\') {
        flush("\\\\");
      }
      else if (r >= 32 && r < 128) {
        flush(String.valueOf((char) r));
      }
      else if (r == '\r') {
        flush("\\r");
      }
      else if (r == '\n') {
        flush("\\n");
      }
      else if (r == '\t') {
        flush("\\t");
      }
      else {
        flush("\\" + HexEncoder.toHex(r, 2));
      }
    }
    return r;
  }

  /**
   * Pieces are appended while they fit. A piece that would bring the buffer to exactly LINE_LENGTH
   * prints the buffer first, and a longer piece is split. With 79 characters buffered, "\r" splits
   * into "\" and "r": the "\" prints the 79 buffered characters, and the whole escape then starts
   * the next line.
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
    // Prints any partial line before closing the wrapped stream, so the tail is not lost.
    if (b.length() > 0) {
      flushLine();
      b.setLength(0);
    }
    inner.close();
  }

  private void flushLine() {
    System.out.println("[s] " + b);
  }
}
