package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;

import org.jallerex.utils.lang.PathUtils;

/**
 * When backup is used, file given as source is moved to file given as backup. After finishing, the backup is deleted
 * if it is equal to the new source. <br>
 * If no source is present, nothing is renamed.
 */
public class FileBackup {
  private File source;

  private File backup;

  /**
   * lastModified of original file, used to restore lastModified of the source.
   */
  private long lastModified;

  /**
   * Set to true, if the file was renamed - i.e. only if it was there in the beginning
   */
  private boolean renamed;

  /**
   * Rename the source file as backup, if the source is a file.
   * 
   * @param backup
   *          if file with this name exists, additional suffixed is added so the file is not overwritten.
   * @param source
   */
  public FileBackup(File backup, File source) {
    // The free backup name is chosen before renaming, so an existing backup is never overwritten.
    this.backup = PathUtils.getNonexistentFile(backup);
    this.source = source;
    if (source.isFile()) { //if source is directory, nothing is done with it
      lastModified = source.lastModified();
      // If the rename fails, renamed stays false, and finish then leaves both files alone.
      if (IOUtils.rename(source, this.backup)) renamed = true;
    }
  }

  public void finish() throws IOException {
    if (renamed) {
      // The backup is dropped only when the new source has the same content; restoring the time
      // makes an unchanged rewrite keep its original timestamp. Otherwise the backup stays.
      if (IOUtils.equalFiles(backup, source)) {
        backup.delete();
        source.setLastModified(lastModified);
      }
    }

    // Runs on every finish, even when nothing was renamed.
    IOUtils.deleteOldFiles(backup.getParentFile(), 30.0, 0.1);
  }
}
