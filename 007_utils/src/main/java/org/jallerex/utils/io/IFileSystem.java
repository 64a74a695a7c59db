/*
 * Describes a file store addressed by string paths. Operations that can fail report it by a
 * boolean result, stream creation may throw IOException, and separator() gives the string used to
 * join path parts.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IFileSystem {

  public boolean fileExists(String path);

  public long lastModified(String path);

  public void mkdirs(String path);

  public OutputStream createOutputStream(String path, long maxLength) throws IOException;

  public OutputStream createOutputStream(String path, boolean append, long maxLength) throws IOException;

  public InputStream createInputStream(String path) throws IOException;

  public boolean setLastModified(String path, long time);

  public boolean delete(String path);

  public boolean renameTo(String source, String dest);

  /**
   * Path separator used.
   */
  public String separator();

  /**
   * The local file implementation returns true.
   */
  public boolean supportsDirectories();

}
