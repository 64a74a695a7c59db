/*
 * Accepts files for a Swing file chooser when the whole short name matches a wildcard mask turned
 * into a regex. Directories always pass, so the user can still navigate.
 */
package org.jallerex.utils.gui.chooser;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;

public class ChooserFileFilter extends FileFilter {
	public static final ChooserFileFilter ALL = new ChooserFileFilter("All Files", "*");

	private String description;

	private String mask;

	private Pattern pattern;

	public ChooserFileFilter(String description, String mask) {
		this.description = description;
		// Kept before the parameter is rewritten, so the description shows the mask as the caller
		// gave it.
		this.mask = mask;
		mask = StringUtils.simpleReplace(mask, ".", "\\.");
		// Dots are escaped first so the added ".*" stays intact: "*.txt" becomes ".*\.txt".
		mask = StringUtils.simpleReplace(mask, "*", ".*");
		pattern = Pattern.compile(mask);
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		return pattern.matcher(PathUtils.getShortName(f.getAbsolutePath(), true)).matches();
	}

	@Override
	public String getDescription() {
		return description + " (" + mask + ")";
	}

}
