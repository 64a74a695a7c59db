/*
 * Holds one line of editor text, split into attributed parts and carrying a cached display width.
 * attributes[i] styles part i, and limits[i-1] gives the start of part i, so part 0 always begins
 * at 0 and a line without limits has one part. Text edits clear the cached width. The width is
 * rebuilt when the cache is empty or a different tab size is asked for.
 */
package org.jallerex.utils.misc.textEditor;

import org.jallerex.utils.lang.IntRange;

public class Line implements ILine {
	private String text;
	private int[] limits;
	private Attribute[] attributes;
	int tabSize;
	int realLineLength = -1;
	/**
	 * A shared one-part array used when a line has no styling.
	 */
	private static final Attribute[] NULL = new Attribute[]{BasicAttribute.NULL};

	public Line(String text) {
		this.text = text;
		this.attributes = NULL;
	}
	public Line(String text, Attribute attribute) {
		this.text = text;
		this.attributes = new Attribute[]{attribute};
	}
	public Line(String text, Attribute[] attribute) {
		this.text = text;
		// Exactly one attribute is required, because this form has no limits to split parts.
		if (attribute.length != 1)
			throw new IllegalArgumentException();
		this.attributes = attribute;
	}
	public Line(String text, Attribute[] attributes, int[] limits) {
		this.text = text;
		this.attributes = attributes;
		this.limits = limits;
	}
	@Override
	public String getText() {
		return text;
	}
	@Override
	public int getPartCount() {
		return attributes.length;
	}
	@Override
	public Attribute getPartAttribute(int index) {
		return attributes[index];
	}
	public void setAttributes(Attribute[] attributes, int[] limits) {
		this.attributes = attributes;
		this.limits = limits;
	}
	public void resetAttributes() {
		this.attributes = NULL;
		this.limits = null;
	}
	@Override
	public int getPartStart(int index) {
		return index == 0 ? 0 : limits[index-1];
	}
	@Override
	public void insertText(int x, String text) {
		// x must be between 0 and the text length, or substring throws.
		this.text = this.text.substring(0, x) + text + this.text.substring(x);
		realLineLength = -1;
	}
	@Override
	public void delete(IntRange range) {
		// Removes the characters from getFrom() up to, but not including, getTo().
		this.text = text.substring(0, range.getFrom()) + text.substring(range.getTo());
		realLineLength = -1;
	}

	@Override
	public int getRealLineLength(int tabSize) {
		if (this.tabSize != tabSize || realLineLength == -1) {
			int length = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\t') {
					// A tab advances to the next multiple of tabSize. For example, with tabSize 4,
					// "a\tb" gives 1, then 4, then 5.
					length += tabSize - length % tabSize;
				} else {
					length++;
				}
			}
			this.tabSize = tabSize;
			realLineLength = length;
		}
		return realLineLength;
	}
	@Override
	public String toString() {
		return text;
	}
}
