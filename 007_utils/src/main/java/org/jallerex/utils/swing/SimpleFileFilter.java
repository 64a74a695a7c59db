package org.jallerex.utils.swing;

import org.jallerex.utils.gui.chooser.ChooserFileFilter;

/**
 * File chooser filter for one file extension, such as "kprn.zip".
 */
public class SimpleFileFilter extends ChooserFileFilter {
	public SimpleFileFilter(String description, String extension) {
		super(description, "*." + extension);
	}
}
