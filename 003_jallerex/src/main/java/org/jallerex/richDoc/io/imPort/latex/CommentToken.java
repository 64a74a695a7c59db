/*
 * Token for a LaTeX % comment that keeps only the span of the source file it covers, not its text.
 */
package org.jallerex.richDoc.io.imPort.latex;

import org.jallerex.utils.lang.IntRange;

public class CommentToken implements RangedToken {

	private IntRange fileRange;

	public CommentToken(IntRange fileRange) {
		this.fileRange = fileRange;
	}

	@Override
	public String toString() {
		return "% comment";
	}

	@Override
	public IntRange getFileRange() {
		return fileRange;
	}

}
