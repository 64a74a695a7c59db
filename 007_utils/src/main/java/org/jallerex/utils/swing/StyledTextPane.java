/*
 * Appends text in a chosen style to the end of the pane's document and offers a default style and
 * a bold style derived from it.
 */
package org.jallerex.utils.swing;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class StyledTextPane extends JTextPane {

	private Style bold;
	
	
	public Style getDefaultStyle() {
		return StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
	}
	
	public Style getBoldStyle() {
		if (bold==null) {
			// Created once per pane as an unnamed style of this document that inherits the shared
			// default style, then reused.
			bold = getStyledDocument().addStyle(null,getDefaultStyle());
			StyleConstants.setBold(bold, true);
		}
		return bold;
	}
	
	
	public void append(String text, Style style) {
		StyledDocument doc = getStyledDocument();
	    try {
			// Inserting at the current length appends at the end, and any BadLocationException is
			// rethrown unchecked.
			doc.insertString(doc.getLength(), text, style);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

}
