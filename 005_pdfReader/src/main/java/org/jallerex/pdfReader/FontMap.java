/*
 * Returns the KeyMap that KeyMap.getInstance gives for FontMap.class.
 */
package org.jallerex.pdfReader;

import org.jallerex.utils.lang.KeyMap;

public class FontMap extends KeyMap {

	public static KeyMap getInstance() {
		return KeyMap.getInstance(FontMap.class);
	}

}
