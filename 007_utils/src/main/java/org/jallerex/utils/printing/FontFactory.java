/*
 * Resolves font requests to Font objects, trying fonts registered by name first and platform fonts
 * second. Registered fonts are keyed by a StringNC name, and a styled variant may be registered
 * under the name with "b", "i" or "bi" appended. Names that are neither registered nor installed
 * are mapped to a Lucida family for three common names, and platform fonts are then scaled
 * horizontally for aspect and sheared for angle; registered fonts skip that step.
 */
package org.jallerex.utils.printing;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;

public class FontFactory {
	/**
	 * Lower-cased installed family names, filled on the first isPlatformFont call and kept for the
	 * life of the class.
	 */
	private static HashSet<String> fontFamilies;
	private static Hashtable<StringNC, Font> registeredFonts = new Hashtable<StringNC, Font>();
	
	public static void registerFont(String name, int format, InputStream stream, int style) throws FontFormatException, IOException{
		registeredFonts.put(new StringNC(name), Font.createFont(format, stream).deriveFont(style));
	}
	/**
	 * Failures are logged rather than thrown, and nothing is registered for that name.
	 */
	public static void registerFont(String name, int format, File file, int style){
		try {
			registeredFonts.put(new StringNC(name), Font.createFont(format, file).deriveFont(style));
		} catch (Exception e) {
			LoggerUtils.severe(FontFactory.class, StringUtils.getStackTrace(e));
		}
	}

	public static Font createFont(String name, int style, float size, float fontAspect, float fontAngle) {
		Font registered = getRegisteredFont(name, style, size);
		if (registered != null) {
			return registered;
		}
		// The Font constructor takes an int size, so deriveFont(size) below restores the exact
		// float size afterwards.
		int intSize = MathUtils.round(size);
		if (!isPlatformFont(name)) {
			name = substitute(name);
		}

		Font font = new Font(name, style, intSize).deriveFont(size);
		if (fontAspect != 1f) {
			font = font.deriveFont(AffineTransform.getScaleInstance(fontAspect, 1.));
		}
		if (fontAngle != 0) {
			// The angle is used directly as a negated horizontal shear factor.
			font = font.deriveFont(AffineTransform.getShearInstance(-fontAngle, 0.));
		}
		return font;
	}

	private static String substitute(String name) {
		if (name.compareToIgnoreCase("Times new Roman") == 0) {
			return "Lucida Bright";
		} else if (name.compareToIgnoreCase("Lucida Console") == 0) {
			return "Lucida Sans Typewriter";
		} else if (name.compareToIgnoreCase("Arial") == 0) {
			return "Lucida Sans";
		}
		return name;
	}

	/**
	 * For bold italic "Foo" the lookup first tries "Foobi" and derives only the size; failing that
	 * it uses plain "Foo" and derives both style and size.
	 */
	private static Font getRegisteredFont(String name, int style, float size) {
		if (style != 0) {
			String postfix = getStylePostfix(style);
			Font font = registeredFonts.get(new StringNC(name + postfix));
			if (font != null) {
				return font.deriveFont(size);
			}
		}
		Font font = registeredFonts.get(new StringNC(name));
		if (font != null) {
			return font.deriveFont(style, size);
		}
		return null;
	}

	private static String getStylePostfix(int style) {
		StringBuffer b = new StringBuffer();
		if ((style & Font.BOLD) != 0) {
			b.append('b');
		}
		if ((style & Font.ITALIC) != 0) {
			b.append('i');
		}
		return b.toString();
	}

	private static boolean isPlatformFont(String name) {
		if (fontFamilies == null) {
			String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < families.length; i++) {
				families[i] = families[i].toLowerCase();
			}
			fontFamilies = new HashSet<String>(Arrays.asList(families));
		}
		return fontFamilies.contains(name.toLowerCase());
	}

}
