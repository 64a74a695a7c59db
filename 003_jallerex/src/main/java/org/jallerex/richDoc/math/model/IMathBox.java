/*
 * Content element reporting whether it has HTML and plain-text forms.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.IContentElement;

public interface IMathBox extends IContentElement
{
	public boolean hasHtmlRepresentation();

	public boolean hasTextRepresentation();
}
