package org.jallerex.utils.lang;

/**
 * A font family name as a style value; equal names are equal families.
 */
public class FontFamily {
	private String name;

	public FontFamily(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FontFamily && name.equals(((FontFamily) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
