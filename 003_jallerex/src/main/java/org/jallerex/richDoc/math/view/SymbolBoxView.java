/*
 * Registers, when the class loads, the names of the plain math symbols and of the calligraphic
 * capitals "mathcalA" to "mathcalZ", the same keys SymbolGlyphProxy maps to glyph outlines.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;

/**
 * A single math symbol, looked up by name in the shared glyph registry.
 */
public class SymbolBoxView extends GlyphBoxView {

	public SymbolBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, null);
	}

	@Override
	public SymbolBox getModel() {
		return (SymbolBox) super.getModel();
	}

	static {
		register("'", "infty", "partial", "nabla", "surd", "emptyset", "aleph", "hbar", "ell", "Re", "Im", "wp", "angle",
				"triangle", "top", "bot", "crlf");
		registerText(new String[] { "!", "?" });
		for (char c = 'A'; c <= 'Z'; c++) {
			// Names run "mathcalA" to "mathcalZ", matching the keys that SymbolGlyphProxy's static
			// block adds to its table.
			register("mathcal" + c);
		}
	}
}
