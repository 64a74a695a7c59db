/*
 * A section view for theorems, whose constructor casts the content element to Theorem, so any
 * other element type fails there.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Theorem;
import org.jallerex.richDoc.style.IStyles;

public class TheoremView extends SectionView {

	public TheoremView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super((Theorem) contentElement, parent, styles);
	}

}
