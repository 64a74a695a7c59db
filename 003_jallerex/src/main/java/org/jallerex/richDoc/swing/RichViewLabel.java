/*
 * A read-only, transparent variant of the editor that uses the "Label" UI name and the editor's
 * content setters.
 */
package org.jallerex.richDoc.swing;

import org.jallerex.richDoc.model.IContentElement;

public class RichViewLabel extends RichViewEditor {
	public RichViewLabel() {
		setEditable(false);
		setOpaque(false);
	}
	public RichViewLabel(IContentElement... elements) {
		this();
		setContent(elements);
	}

	@Override
	protected String uiName() {
		return "Label";
	}
}
