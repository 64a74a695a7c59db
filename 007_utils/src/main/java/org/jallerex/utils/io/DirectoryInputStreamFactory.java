/*
 * Serves files from a single directory, joining it and the local path with "/". Modifications go
 * through a directory output factory over the same directory, so changed files are written in
 * place. finishModification does nothing, and getAllFiles and cancelModification are unsupported.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resources are read from separate files in a directory.
 */
public class DirectoryInputStreamFactory implements IInputStreamFactory {
  private File dir;

  public DirectoryInputStreamFactory(String dir) {
    this.dir = new File(dir);
  }

  public DirectoryInputStreamFactory(File dir) {
    this.dir = dir;
  }

  @Override
  public InputStream getInputStream(String localPath) throws IOException {
    // FileInputStream throws FileNotFoundException when the file is missing.
    return new FileInputStream(dir + "/" + localPath);
  }

  @Override
  public boolean hasInputStream(String localPath) {
    return new File(dir + "/" + localPath).isFile();
  }

  /**
   * Closes the given stream.
   * 
   * @param stream
   */
  @Override
  public void closeStream(InputStream stream) throws IOException {
    stream.close();
  }

  /**
   * Marks the file system as finished.
   */
  @Override
  public void close() {
  }

  @Override
  public String[] getFiles(String localPath) {
    // Lists only regular files; File.list gives null when the path is not a directory.
    return new File(dir + "/" + localPath).list(new FileFilter());
  }

  @Override
  public String[] getAllFiles() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFilePath(String localPath) {
    // Built without checking existence, so the result may name a missing file.
    return dir + "/" + localPath;
  }

  @Override
  public long getLastModified(String localPath) {
    // 0 when the file does not exist.
    return new File(dir + "/" + localPath).lastModified();
  }

  @Override
  public void releaseFilePath(String localPath) {
  }

  @Override
  public String toString() {
    return "[dir] " + dir;
  }

  @Override
  public IOutputStreamFactory createModificationFactory() throws IOException {
    // Created without erasing, so existing files stay.
    return new DirectoryOutputStreamFactory(dir);
  }

  @Override
  public void deleteFile(String localName) {
    new File(dir + "/" + localName).delete();
  }

  @Override
  public void finishModification() throws IOException {
  }

  @Override
  public void cancelModification() throws IOException {
    throw new UnsupportedOperationException();
  }
}
