package org.jallerex.utils.io;

import java.io.File;

/**
 * Counterpart of FileFilter for directories: accepts subdirectories whose names match the pattern.
 */
public class DirectoryFilter extends FileFilter {

	@Override
	public boolean accept(File dir, String name) {
		return new File(dir.getAbsolutePath() + File.separator + name).isDirectory() &&
				(pattern == null || pattern.matches(name));
	}
}
