/*
 * A table column element that creates a TableColumnView for display and writes a "span" attribute
 * to XML only when its span differs from the default of 1.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.TableColumnView;

public class TableColumn extends StyleElement {

	private int span = 1;

	public TableColumn(String tagName, String iclazz, String id, String userId, IStyleElement styleParent) {
		super(tagName, iclazz, id, userId, styleParent);
		
	}
	public TableColumn(Table table) {
		super("tc", null, table);
	}
	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles) {
		return new TableColumnView(this, parent, styles);
	}
	@Override
	protected void openXmlImpl(WriteXmlContext context){
		super.openXmlImpl(context);
		// Omitting span when it equals 1 keeps default columns free of the attribute; any other
		// value is written as is.
		if (span != 1) context.getWriter().writeAttributeString("span", String.valueOf(span));
	}
	public void setSpan(int span) {
		this.span = span;
	}
	public int getSpan() {
		return this.span;
	}
}
