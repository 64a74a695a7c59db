/*
 * Renders JList items as rich documents. The constructor sets top and bottom paragraph margins to
 * zero in the rendering styles. On each render, the document is cleared, the subclass fills it
 * through updateDocument, and the cached styles and layout are dropped so the new content is
 * measured.
 */
package org.jallerex.richDoc.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleValue;

public abstract class RichViewListRenderer<T> extends RichViewRendererBase implements ListCellRenderer {
	public RichViewListRenderer() {
		MutableStyles rs = getRenderingStyles();
		rs.put(new MutableStyle("p", 
				new StyleValue("marginTop", 0f, false),
				new StyleValue("marginBottom", 0f, false)));
		resetStyleChain();
	}

	@Override
	protected String uiName() {
		return "List";
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		rootSection.removeChildren(0, rootSection.getChildCount());
		// The cast to T is unchecked, so an item of the wrong type only shows up as an error
		// inside updateDocument.
		updateDocument((T) value, index);
		sectionView.invalidateStyleCache(null);
		sectionView.invalidateLayout();
		return this;
	}

	protected abstract void updateDocument(T item, int index);
}
