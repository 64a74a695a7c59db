package org.jallerex.utils.xml.dom;

/**
 * Text node of an element's children list.
 */
public class Characters implements Child {
	private String text;

	public Characters(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
