/*
 * Reads resources through the class loader that loaded this class, using each local path as a
 * resource name. Only reading and existence checks work. closeStream just closes the stream and
 * close does nothing. Every listing, path, timestamp and modification method throws
 * UnsupportedOperationException.
 */
package org.jallerex.utils.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ClassLoaderInputStreamFactory implements IInputStreamFactory {
  /**
   * Filled on the first getClassLoader call and then reused; it is static, so all instances share
   * it.
   */
  private static ClassLoader loader;

  public static ClassLoader getClassLoader() {
    if (loader == null) {
      loader = ClassLoaderInputStreamFactory.class.getClassLoader();
    }
    return loader;
  }

  @Override
  public InputStream getInputStream(String localPath) throws IOException {
    // getResourceAsStream gives null for a missing resource, so null is turned into a
    // FileNotFoundException that carries the path.
    InputStream stream = getClassLoader().getResourceAsStream(localPath);
    if (stream == null) {
      throw new FileNotFoundException(localPath);
    }
    return stream;
  }

  @Override
  public boolean hasInputStream(String localPath) {
    // Checks by URL lookup without opening a stream, so nothing needs closing afterwards.
    return getClassLoader().getResource(localPath) != null;
  }

  @Override
  public void closeStream(InputStream stream) throws IOException {
    stream.close();
  }

  @Override
  public void close() {
  }

  @Override
  public String[] getFiles(String localPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getAllFiles() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFilePath(String localPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void releaseFilePath(String localPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLastModified(String localPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IOutputStreamFactory createModificationFactory() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteFile(String localName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void finishModification() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void cancelModification() throws IOException {
    throw new UnsupportedOperationException();
  }
}
