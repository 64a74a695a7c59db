/*
 * A paragraph-fragment view for a URI reference, with a static helper that edits the reference's
 * URI through a modal input dialog labelled with the localized "uri" text.
 */
package org.jallerex.richDoc.view;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.StringUtils;

public class UriRefView extends ParagraphFragmentView {

	public UriRefView(IStyleElement modelElement, IViewStyleElement styleParent, IStyles styles) {
		super(modelElement, styleParent, styles);
	}

	@Override
	public UriRef getModel() {
		return (UriRef) super.getModel();
	}

	public static void editUri(Component parent, UriRef model) {
		String newUri = JOptionPane.showInputDialog(parent, MyLocalizable.s(UriRefView.class, parent.getLocale(), "uri"), //$NON-NLS-1$
			StringUtils.trim(model.getUri()));
		// The dialog returns null on cancel, which leaves the URI unchanged; otherwise the entered
		// text is stored trimmed.
		if (newUri != null) {
			model.setUri(newUri.trim());
		}
	}
}
