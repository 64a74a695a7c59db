package org.jallerex.utils.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Object that writes its data to the given stream.
 */
public interface DataProvider {
  /**
   * The caller supplies the stream that the data is written into.
   */
  public void provideData(OutputStream out) throws IOException;
}
