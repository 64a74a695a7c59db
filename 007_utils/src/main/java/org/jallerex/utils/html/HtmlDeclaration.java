package org.jallerex.utils.html;

/**
 * A declaration such as a doctype; text holds what lies between "<!" and ">", leading
 * whitespace dropped.
 */
public class HtmlDeclaration extends HtmlToken {
	private String text;

	public HtmlDeclaration(long position, String text) {
		super(position);
		this.text = text;
	}

	@Override
	public String toString() {
		return "<!" + text + ">";
	}
}
