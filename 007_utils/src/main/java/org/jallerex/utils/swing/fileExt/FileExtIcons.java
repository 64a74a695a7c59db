/*
 * Picks icons loaded as class resources: an extension in the fixed list gets the image named after
 * it plus ".png", any other extension gets a generic file icon, and folder icons come from the
 * same resources.
 */
package org.jallerex.utils.swing.fileExt;

import java.io.File;

import javax.swing.Icon;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;

public class FileExtIcons {
	public static Icon getIcon(File file) {
		String ext = PathUtils.getExtension(file);
		return getIcon(ext);
	}

	public static Icon getFolderIcon() {
		return ResourceManager.getIcon("folder.png", FileExtIcons.class);
	}

	public static Icon getFolderUpIcon() {
		return ResourceManager.getIcon("folderUp.png", FileExtIcons.class);
	}

	/**
	 * Adding an extension here also needs an image resource of that name next to this class.
	 */
	private static final String[] knownExtensions = { "zip", "java", "txt", "xml", "bat", "png", "pdf" };

	public static boolean isKnownExtension(String ext) {
		return ArrayUtils.contains(ext, knownExtensions);
	}

	public static Icon getIcon(String ext) {
		if (ArrayUtils.contains(ext, knownExtensions)) {
			return ResourceManager.getIcon(ext + ".png", FileExtIcons.class);
		}
		return ResourceManager.getIcon("file.png", FileExtIcons.class);
	}
}
