package org.jallerex.utils.misc.textEditor;

import org.jallerex.utils.lang.IntRange;

/**
 * A line of text split into styled parts, each with a start offset and an attribute, and editable
 * in place.
 */
public interface ILine {

	public abstract String getText();

	public abstract int getPartCount();

	public abstract Attribute getPartAttribute(int i);

	public abstract int getPartStart(int i);

	public abstract void insertText(int offset, String text);

	public abstract void delete(IntRange range);

	public abstract int getRealLineLength(int rangeIndex);


}
