/*
 * Adds nothing to ViewStyleElement: its only constructor passes the model element, style parent
 * and styles straight to the superclass.
 */
package org.jallerex.richDoc.drawing.view;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ViewStyleElement;

public class DrawingClipGeometryView extends ViewStyleElement
{
	public DrawingClipGeometryView(final IStyleElement modelElement, final IViewStyleElement styleParent, final IStyles styles)
	{
		super(modelElement, styleParent, styles);
	}
}
