package org.jallerex.utils.io;

/**
 * The temporary file path is taken once, when the instance is constructed.
 */
public class BinarySequentialBuffer {
  /**
   * Path of a temporary file.
   */
  private String id = IOUtils.getTempFilePath();
}
