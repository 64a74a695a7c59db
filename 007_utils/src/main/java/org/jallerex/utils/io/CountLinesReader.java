package org.jallerex.utils.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Wrapper for Reader that counts lines read sequentially from the stream.
 */
public class CountLinesReader extends Reader {

  private Reader inner;

  //starts from 0, when the 1st character is read, lines == 0
  private int lines;

  public CountLinesReader(Reader reader) {
    inner = reader;
  }

  /**
   * Only '\n' is counted, and only among chars actually read; a -1 result skips the loop, and a
   * lone '\r' is never counted.
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    len = inner.read(cbuf, off, len);
    for (int i = 0; i < len; i++) {
      if (cbuf[i + off] == '\n') lines++;
    }
    return len;
  }

  @Override
  public int read() throws IOException {
    int c = inner.read();
    if (c == '\n') lines++;
    return c;
  }

  public int getLines() {
    return lines;
  }

  /**
   * lines + 1, for readability
   */
  public int getLinesHr() {
    // After reading "a\nb", getLines() is 1 and getLinesHr() is 2.
    return lines + 1;
  }

  @Override
  public void close() throws IOException {
    inner.close();
  }

}
