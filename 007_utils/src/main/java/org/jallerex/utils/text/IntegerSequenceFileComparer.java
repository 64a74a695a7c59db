/*
 * Sorts files by applying the integer-aware string ordering to their full paths.
 */
package org.jallerex.utils.text;

import java.io.File;
import java.util.Comparator;

public class IntegerSequenceFileComparer implements Comparator<File> {

	IntegerSequenceComparer c = new IntegerSequenceComparer();

	@Override
	public int compare(File o1, File o2) {
		return c.compare(o1.getPath(), o2.getPath());
	}

}
