/*
 * Base for document listeners whose subclasses implement only update and so handle every kind of
 * edit in one place.
 */
package org.jallerex.utils.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Routes insertions, removals and attribute changes alike to update.
 */
public abstract class SimpleDocumentAdapter implements DocumentListener {
	/**
	 * All three callbacks end here, so read e.getType() where the kind of change matters.
	 */
	public abstract void update(DocumentEvent e);

	public void insertUpdate(DocumentEvent e) {
		update(e);
	}
	public void removeUpdate(DocumentEvent e) {
		update(e);
	}
	public void changedUpdate(DocumentEvent e) {
		update(e);
	}
}
