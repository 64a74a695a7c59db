package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;

/** 
 * This class defines a view element used to share style values among several other
 * view elements that belong to the different content element fragments.
 */
public class ParagraphFragmentView extends ViewStyleElement {

	/**
	 * Owners can recognise the elements they style by the model's tag name, for example "pages".
	 */
	public ParagraphFragmentView(IStyleElement modelElement,
			IViewStyleElement styleParent, IStyles styles) {
		super(modelElement, styleParent, styles);
	}

	
}
