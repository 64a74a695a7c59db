/*
 * Abstract base for math alignment markers, content elements that always report no HTML
 * representation.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.ContentElement;

public abstract class AlignMarker extends ContentElement implements IMathBox {

	public AlignMarker(String tagName) {
		super(tagName);
	}

	@Override
	public boolean hasHtmlRepresentation() {
		return false;
	}

}
