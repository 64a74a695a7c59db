package org.jallerex.utils.html;

/**
 * One declaration of a style, such as "color: red".
 */
public class CssValue {
	private String name;
	private String value;

	public CssValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
