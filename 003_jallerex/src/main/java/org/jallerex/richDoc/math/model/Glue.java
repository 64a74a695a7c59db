/*
 * Alignment marker saved under the tag "glue"; it is drawn by GlueView and has no plain-text form.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.math.view.GlueView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;

public class Glue extends AlignMarker
{
	public Glue()
	{
		super("glue");
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new GlueView(this, parent, styles);
	}

	@Override
	public boolean hasTextRepresentation()
	{
		return false;
	}
}
