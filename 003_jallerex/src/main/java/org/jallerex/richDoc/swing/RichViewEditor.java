/*
 * An editable rich-text view whose content is replaced wholesale. Each setter clears the root
 * section, adds a paragraph, markup or elements, then lays the view out again and resizes it to
 * its preferred size.
 */
package org.jallerex.richDoc.swing;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;

public class RichViewEditor extends RichViewRendererBase {
	public RichViewEditor() {
		setEditable(true);
	}

	public RichViewEditor(IContentElement... elements) {
		this();
		setContent(elements);
	}

	@Override
	protected String uiName() {
		return "TextField";
	}

	public RichViewEditor setParagraph(Paragraph p) {
		rootSection.removeAllChildren();
		if (p != null)
			rootSection.addChild(p);
		updateView();
		return this;
	}

	public void setContent(String markup) {
		rootSection.removeAllChildren();
		if (markup != null)
			rootSection.addFromMarkup(markup);
		updateView();
	}

	public void setContent(IContentElement... elements) {
		rootSection.removeAllChildren();
		rootSection.addChildren(elements, 0);
		updateView();
	}

	/**
	 * Every content setter goes through this method, so callers never revalidate or resize on
	 * their own.
	 */
	private void updateView() {
		initializeRootPage();
		revalidate();
		setSize(getPreferredSize());
		repaint();
	}

	public void reset() {
		rootSection.removeAllChildren();
		updateView();
	}
}
