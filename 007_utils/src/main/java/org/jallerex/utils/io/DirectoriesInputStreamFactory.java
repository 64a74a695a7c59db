/*
 * Reads files from an ordered list of directories given as one search-path string. For reads,
 * paths, timestamps and deletion, the first directory that holds the file wins. Listing merges
 * names from all directories. getAllFiles, createModificationFactory and cancelModification are
 * unsupported, while close, releaseFilePath and finishModification do nothing.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.jallerex.utils.lang.StringUtils;

public class DirectoriesInputStreamFactory implements IInputStreamFactory {

  private File[] dirs;

  public DirectoriesInputStreamFactory(String paths) {
    // Splits on the platform path separator, so on Unix "a:b" gives directories a and b, searched
    // in that order.
    String[] tokens = paths.split(File.pathSeparator);
    dirs = new File[tokens.length];
    for (int i = 0; i < tokens.length; i++) {
      dirs[i] = new File(tokens[i]);
    }
  }

  @Override
  public InputStream getInputStream(String localPath) throws IOException {
    for (File dir : dirs) {
      File file = new File(dir + "/" + localPath);
      // isFile skips a directory of the same name, so a later directory can still supply the file.
      if (file.isFile()) return new FileInputStream(dir + "/" + localPath);
    }
    throw new FileNotFoundException(localPath);
  }

  @Override
  public boolean hasInputStream(String localPath) {
    for (File dir : dirs) {
      if (new File(dir + "/" + localPath).isFile()) return true;
    }
    return false;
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
    // Insertion order keeps names from earlier directories first, and a name found in several
    // directories appears once. A missing directory makes list return null and is skipped.
    LinkedHashSet<String> set = new LinkedHashSet<String>();
    for (File dir : dirs) {
      String[] files = new File(dir + "/" + localPath).list(new FileFilter());
      if (files != null) {
        set.addAll(Arrays.asList(files));
      }
    }
    return set.toArray(new String[set.size()]);
  }

  @Override
  public String[] getAllFiles() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFilePath(String localPath) {
    for (File dir : dirs) {
      File file = new File(dir + "/" + localPath);
      if (file.isFile()) return file.getPath();
    }
    // null when no directory holds the file.
    return null;
  }

  @Override
  public long getLastModified(String localPath) {
    for (File dir : dirs) {
      File file = new File(dir + "/" + localPath);
      if (file.isFile()) return file.lastModified();
    }
    // Unlike getFilePath, a missing file raises an unchecked exception carrying the path.
    throw new RuntimeException(localPath);
  }

  @Override
  public void releaseFilePath(String localPath) {
  }

  @Override
  public String toString() {
    return "[dirs] " + StringUtils.join(dirs, File.pathSeparator);
  }

  @Override
  public IOutputStreamFactory createModificationFactory() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteFile(String localName) {
    for (File dir : dirs) {
      File file = new File(dir + "/" + localName);
      if (file.isFile()) {
        // Only the first match is deleted; copies in later directories stay and become visible to
        // reads.
        file.delete();
        return;
      }
    }
  }

  @Override
  public void finishModification() throws IOException {
  }

  @Override
  public void cancelModification() throws IOException {
    throw new UnsupportedOperationException();
  }
}
