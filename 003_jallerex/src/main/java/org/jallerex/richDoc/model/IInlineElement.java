package org.jallerex.richDoc.model;

/**
 * A content element that lives inside a {@link Paragraph}, such as a word, space or break.
 */
public interface IInlineElement extends IContentElement {
	boolean isBreakable();
}
