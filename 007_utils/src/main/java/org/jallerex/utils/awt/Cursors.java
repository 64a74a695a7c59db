/*
 * Builds custom AWT cursors by reflectively calling a platform-specific cursor constructor, and
 * falls back to a caller-supplied cursor when that class or constructor cannot be used.
 */
package org.jallerex.utils.awt;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.lang.reflect.Constructor;

public class Cursors {

	public static Cursor createCursor(Image image, Point point, String name, Cursor def) {
		try {
			@SuppressWarnings("unchecked")
			Class<Cursor> clazz = (Class<Cursor>) Class.forName("sun.awt.windows.WCustomCursor");
			Constructor<Cursor> ctor = clazz.getConstructor(Image.class, Point.class, String.class);
			return ctor.newInstance(image, point, name);
		} catch (Throwable e) {
			// might not be a Windows JVM
		}
		// Reached whenever the lookup, constructor resolution or instantiation throws anything;
		// def is returned exactly as given, so a null def yields null.
		return def;
	}

	public static Cursor createCursor(Image image, Point point, String name, int def) {
		return createCursor(image, point, name, Cursor.getPredefinedCursor(def));
	}

}
