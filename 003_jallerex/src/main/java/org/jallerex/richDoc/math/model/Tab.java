/*
 * Models a tab marker used for alignment inside math, carrying a horizontal alignment that is left
 * unless the constructor gives another.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.math.view.TabView;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;

public class Tab extends AlignMarker {

	private HorizontalAlignment alignment = HorizontalAlignment.left;
	
	public Tab() {
		super("tab");
	}
	public Tab(HorizontalAlignment alignment) {
		super("tab");
		this.alignment = alignment;
	}
	

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// Left is the default, so the alignment attribute is written only for other values, and
		// left tabs serialize without it.
		if (alignment != HorizontalAlignment.left)
			context.getWriter().writeAttributeString("alignment", alignment.toString());
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new TabView(this,parent, styles);
	}
	public HorizontalAlignment getAlignment() {
		return alignment;
	}
	
	@Override
	public boolean hasTextRepresentation() {
		// Tabs add nothing to plain-text copies.
		return false;
	}
}
