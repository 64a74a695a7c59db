/*
 * Text field that serves as the host of a hint list: every document change passes the text to the
 * list, and the last picked entry is kept as the field's value. The list is sized to the field's
 * width, and the navigation keys open it.
 */
package org.jallerex.utils.gui.hintList;

import javax.swing.event.DocumentEvent;

import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class HintTextField extends MyTextField {
	protected HintListComponent hintList;
	protected Object value;

	public HintTextField() {
	}

	public HintTextField(HintListComponent hintList) {
		setHintList(hintList);
	}

	public void setHintList(HintListComponent hintList) {
		this.hintList = hintList;
		hintList.setHostComponent(this);
		hintList.setSizeByHost(true);
		hintList.setDownArrowDrops(true);
		getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			public void update(DocumentEvent e) {
				// Goes through getUpdateText, so subclasses can choose which part of the text
				// filters the list.
				HintTextField.this.hintList.update(getUpdateText());
			}
		});

		hintList.addListener(new ObjectSelectedListener() {
			public void objectSelected(Object object) {
				HintTextField.this.value = object;
			}
		});
	}

	public String getUpdateText() {
		return getText();
	}

	public Object getValue() {
		// Stays unchanged when the user only types, so it holds the last picked entry, or null if
		// none was picked.
		return value;
	}

	public void drop() {
		hintList.drop(getUpdateText());
	}

	// Ustawia tekst pod blokada drzewa komponentow
	public void setText(String t) {
		synchronized (getTreeLock()) {
			super.setText(t);
		}
	}
}
