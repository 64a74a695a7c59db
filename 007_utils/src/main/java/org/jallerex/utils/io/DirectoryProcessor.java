package org.jallerex.utils.io;

import java.io.File;

/**
 * Helping class to process files in given directory. Subclasses should override "processFile" method to
 * process particular file.
 */
public class DirectoryProcessor {

  private FileFilter fileFilter;

  private DirectoryFilter directoryFilter;

  public DirectoryProcessor(FileFilter fileFilter, DirectoryFilter directoryFilter) {
    this.fileFilter = fileFilter;
    this.directoryFilter = directoryFilter;
  }

  public DirectoryProcessor(FileFilter fileFilter) {
    this(fileFilter, new DirectoryFilter());
  }

  public DirectoryProcessor() {
    this(new FileFilter(), new DirectoryFilter());
  }

  /**
   * A root that is not a directory processes nothing.
   */
  public void run(File root) {
    if (root.isDirectory()) processDir(root);
  }

  /**
   * Depth-first: subdirectories are handled before this directory's own files, so the deepest
   * files come first. listFiles gives null when a directory cannot be read, and that directory is
   * skipped.
   */
  protected void processDir(File file) {
    File[] dirs = file.listFiles(directoryFilter);
    if (dirs != null) {
      for (File f : dirs) {
        processDir(f);
      }
    }
    // With the default FileFilter, only regular files reach processFile.
    File[] files = file.listFiles(fileFilter);
    if (files != null) {
      for (File f : files) {
        processFile(f);
      }
    }
  }

  /**
   * Invoked for every file accepted by the file filter.
   * 
   * @param f
   */
  protected void processFile(File f) {

  }

}
