package org.jallerex.utils.html;

/**
 * A comment; text holds what lies between "<!--" and "-->".
 */
public class HtmlComment extends HtmlToken {
	private String text;

	public HtmlComment(long position, String text) {
		super(position);
		this.text = text;
	}

	@Override
	public String toString() {
		return "<!--" + text + "-->";
	}
}
