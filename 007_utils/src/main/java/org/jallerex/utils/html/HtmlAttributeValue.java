/*
 * Text of an attribute value together with the position recorded for it; toString wraps the text
 * in double quotes for HtmlAttribute.toString.
 */
package org.jallerex.utils.html;

public class HtmlAttributeValue {
	private String value;
	private long valuePosition;

	public HtmlAttributeValue(String value, long valuePosition) {
		super();
		this.value = value;
		this.valuePosition = valuePosition;
	}

	public String getValue() {
		return value;
	}

	public long getValuePosition() {
		return valuePosition;
	}

	@Override
	public String toString() {
		return '"' + value + '"';
	}
}
