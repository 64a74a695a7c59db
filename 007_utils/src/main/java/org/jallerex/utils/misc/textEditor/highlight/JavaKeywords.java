/*
 * Supplies the KeySet that JavaFileHighlighter checks its tokens against as keywords.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import org.jallerex.utils.lang.KeySet;

public class JavaKeywords extends KeySet {

	public static KeySet getInstance() {
		return getInstance(JavaKeywords.class);
	}
}
