/*
 * Keeps a record of every local path passed to registerLocalPath, so fileCreated and filesCreated
 * can report what was written. The static createFactory overloads choose a ZIP-backed factory when
 * the name ends in ".zip" (case-sensitive) and a directory-backed factory otherwise.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractOutputStreamFactory implements IOutputStreamFactory {
  /**
   * Keeps insertion order and drops duplicates, so registering "a", "b", "a" gives [a, b].
   */
  private Set<String> createdFiles = new LinkedHashSet<String>();

  @Override
  public boolean fileCreated(String localPath) {
    return createdFiles.contains(localPath);
  }
  
  protected void registerLocalPath(String localPath) {
    createdFiles.add(localPath);
  }
  
  public Set<String> createdFiles() {
    return Collections.unmodifiableSet(createdFiles);
  }

  public static IOutputStreamFactory createFactory(String path) throws IOException {
    if (path.endsWith(".zip")) {
      return new ZipOutputStreamFactory(path);
    }
    else {
      return new DirectoryOutputStreamFactory(path);
    }
  }

  public static IOutputStreamFactory createFactory(File file) throws IOException {
    if (file.getName().endsWith(".zip")) {
      return new ZipOutputStreamFactory(file);
    }
    else {
      return new DirectoryOutputStreamFactory(file);
    }
  }

  /**
   * erase reaches only the directory factory; the ZIP branch is built the same way as in the
   * two-argument overload.
   */
  public static IOutputStreamFactory createFactory(File file, boolean erase) throws IOException {
    if (file.getName().endsWith(".zip")) {
      return new ZipOutputStreamFactory(file);
    }
    else {
      return new DirectoryOutputStreamFactory(file, erase);
    }
  }

  @Override
  public Collection<String> filesCreated() {
    return createdFiles;
  }
}
