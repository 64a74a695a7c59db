/*
 * Supplies the KeySet that CppFileHighlighter checks its tokens against as keywords.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import org.jallerex.utils.lang.KeySet;

public class CppKeywords extends KeySet {

	public static KeySet getInstance() {
		return getInstance(CppKeywords.class);
	}
}
