/*
 * Exposes the KeyMap instance that KeyMap.getInstance keeps for this class.
 */
package org.jallerex.pdfReader;

import org.jallerex.utils.lang.KeyMap;

public class OperatorNames extends KeyMap {
	
	
	public static KeyMap getInstance() {
		return getInstance(OperatorNames.class);
	}

}
