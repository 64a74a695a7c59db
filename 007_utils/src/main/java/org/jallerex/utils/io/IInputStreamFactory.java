package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object that is capable of supplying input streams with external content. The content is identified using relative
 * paths.
 */
public interface IInputStreamFactory {

  /**
   * A missing path gives FileNotFoundException in the class-loader, single-directory and
   * multi-directory factories.
   */
  public InputStream getInputStream(String localPath) throws IOException;

  public boolean hasInputStream(String localPath);

  /**
   * Closes the given stream.
   * 
   * @param stream
   */
  public void closeStream(InputStream stream) throws IOException;

  /**
   * Marks the file system as finished.
   */
  public void close() throws IOException;

  /**
   * @return all files in the directory.
   */
  public String[] getFiles(String localPath);

  /**
   * Several implementations throw UnsupportedOperationException here and for the modification
   * methods.
   */
  public String[] getAllFiles();

  /**
   * Each path obtained here is meant to be passed back to releaseFilePath.
   */
  public String getFilePath(String localPath) throws IOException;

  /**
   * Releases a path obtained by {@link #getFilePath(String)}.
   */
  public void releaseFilePath(String localPath);

  /**
   * A missing path is handled differently by each implementation: DirectoryInputStreamFactory
   * returns 0, DirectoriesInputStreamFactory throws RuntimeException.
   */
  public long getLastModified(String localPath);

  /**
   * Creates a factory for writing modified files.
   */
  public IOutputStreamFactory createModificationFactory() throws IOException;

  public void deleteFile(String localName);

  /**
   * Finish CURRENT modifications and decide, what to do with them.
   */
  public void finishModification() throws IOException;

  /**
   * Cancels CURRENT modifications and decide, what to do with them.
   */
  public void cancelModification() throws IOException;
}
