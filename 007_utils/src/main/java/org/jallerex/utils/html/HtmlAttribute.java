/*
 * One parsed HTML attribute: a lower-cased key, the position recorded for the key, and an optional
 * value. toString gives the key alone when there is no value, otherwise key="value".
 */
package org.jallerex.utils.html;

public class HtmlAttribute {
	private String key;
	private long keyPosition;
	private HtmlAttributeValue value;

	public HtmlAttribute(String key, long keyPosition, HtmlAttributeValue value) {
		this.key = key.toLowerCase();
		this.keyPosition = keyPosition;
		this.value = value;
	}

	public HtmlAttribute(String key, long keyPosition) {
		this(key, keyPosition, null);
	}

	public String getKey() {
		return key;
	}

	public long getKeyPosition() {
		return keyPosition;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(key);
		if (value != null)
			buffer.append('=').append(value.toString());
		return buffer.toString();
	}

	public HtmlAttributeValue getValue() {
		return value;
	}
}
