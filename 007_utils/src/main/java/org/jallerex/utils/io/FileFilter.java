/*
 * Filename filter that accepts only regular files whose name matches an include/exclude pattern
 * set; directories are rejected.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FilenameFilter;

import org.jallerex.utils.lang.PatternSet;

public class FileFilter implements FilenameFilter {

  protected PatternSet pattern = new PatternSet();

  public FileFilter() {

  }

  public FileFilter(String mask) {
    pattern.addInclude(mask);
  }

  public PatternSet getPattern() {
    return pattern;
  }

  /**
   * Returns this, so include and exclude calls can be chained.
   */
  public FileFilter addInclude(String... patterns) {
    pattern.addInclude(patterns);
    return this;
  }

  public FileFilter addExclude(String... patterns) {
    pattern.addExclude(patterns);
    return this;
  }

  @Override
  public boolean accept(File dir, String name) {
    // Only the bare name is matched against the patterns, not the directory part.
    return new File(dir.getAbsolutePath() + File.separator + name).isFile() &&
        (pattern == null || pattern.matches(name));
  }

}
