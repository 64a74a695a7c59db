/*
 * Token that can report its range in the source file.
 */
package org.jallerex.richDoc.io.imPort.latex;

import org.jallerex.utils.lang.IntRange;

public interface RangedToken extends Token {
	public IntRange getFileRange();
}
