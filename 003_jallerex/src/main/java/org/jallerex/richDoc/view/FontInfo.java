package org.jallerex.richDoc.view;

import java.awt.Font;

import org.jallerex.utils.printing.FontFactory;

/**
 * Information about a font.
 * 
 */
public class FontInfo {
	private String name;
	private boolean bold;
	private boolean italic;
	private float size;
	private float fontAspect;
	private float fontAngle;

	/**
	 * Constructs a new FontInfo with a non-null font family name.
	 * 
	 * @param name
	 *            the font family name
	 * @param bold
	 *            if true, the font is bold, otherwise it is not
	 * @param italic
	 *            if true, the font is italic, otherwise it is not
	 * @param size
	 *            the font size
	 * 
	 * @throws NullPointerException
	 *             if name is null
	 */
	public FontInfo(String name, boolean bold, boolean italic, float size,
			float fontAspect, float fontAngle) {
		// The name is dereferenced by hashCode and equals, so null is rejected up front.
		if (name == null)
			throw new NullPointerException("Font name cannot be null");
		this.name = name;
		this.bold = bold;
		this.italic = italic;
		this.size = size;
		this.fontAspect = fontAspect;
		this.fontAngle = fontAngle;
	}

	/**
	 * Style flags contribute their Font bits and floats contribute their raw bits, matching the
	 * fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return name.hashCode() ^ getBold()
				^ getItalic() ^ Float.floatToIntBits(size)
				^ Float.floatToIntBits(fontAspect) ^ Float.floatToIntBits(fontAngle);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FontInfo))
			return false;
		FontInfo peer = (FontInfo) obj;
		return name.equals(peer.name) && size == peer.size
				&& bold == peer.bold && italic == peer.italic 
				&& fontAspect == peer.fontAspect && fontAngle == peer.fontAngle;
	}

	/**
	 * Bold and italic are OR-ed into one AWT style, so setting both gives Font.BOLD | Font.ITALIC,
	 * which is 3.
	 */
	public Font createFont() {
		return FontFactory.createFont(name,
				getBold() | getItalic(), size, fontAspect, fontAngle);
	}

	private int getBold() {
		return bold ? Font.BOLD : 0;
	}

	private int getItalic() {
		return italic ? Font.ITALIC : 0;
	}

	@Override
	public String toString() {
		return "name=" + name + ", size=" + size + ", bold=" + bold
				+ ", italic=" + italic + ", fontAspect=" + fontAspect + ", fontAngle="
				+ fontAngle;
	}
}
