/*
 * Implements the file-system interface directly on local files, creating a new File or file stream
 * for each call. A shared INSTANCE is exposed through getInstance.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultFileSystem implements IFileSystem {
  public final static DefaultFileSystem INSTANCE = new DefaultFileSystem();

  public static DefaultFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean fileExists(String path) {
    // Uses isFile, so a directory at the path counts as not existing.
    return new File(path).isFile();
  }

  @Override
  public long lastModified(String path) {
    // File.lastModified gives 0 when the file is missing or cannot be read.
    return new File(path).lastModified();
  }

  @Override
  public void mkdirs(String path) {
    new File(path).mkdirs();
  }

  @Override
  public OutputStream createOutputStream(String path, long maxLength) throws IOException {
    return new FileOutputStream(path);
  }

  @Override
  public OutputStream createOutputStream(String path, boolean append, long maxLength) throws IOException {
    // With append true, writes add to an existing file instead of truncating it.
    return new FileOutputStream(path, append);
  }

  @Override
  public InputStream createInputStream(String path) throws IOException {
    return new FileInputStream(path);
  }

  @Override
  public boolean setLastModified(String path, long time) {
    return new File(path).setLastModified(time);
  }

  @Override
  public boolean delete(String path) {
    return new File(path).delete();
  }

  @Override
  public boolean renameTo(String source, String dest) {
    // File.renameTo reports failure by returning false instead of throwing.
    return new File(source).renameTo(new File(dest));
  }

  @Override
  public String separator() {
    return File.separator;
  }

  @Override
  public boolean supportsDirectories() {
    return true;
  }
}
