/*
 * Wraps a DictionaryPanel in a dialog that is shared through a static field. Each constructor runs
 * init, which stores the new dialog in instance. showWindow reuses that dialog or creates one, and
 * dispose clears the field so the next showWindow builds a fresh dialog. setDictionary and setWord
 * pass straight through to the panel.
 */
package org.jallerex.dict.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import org.jallerex.dict.DictionarySpec;
import org.jallerex.utils.swing.MyDialog;

public class DictionaryModellesDialog extends MyDialog {

	private static DictionaryModellesDialog instance;
	private DictionaryPanel panel;

	public DictionaryModellesDialog() {
		init();
	}

	public DictionaryModellesDialog(Dialog owner) {
		super(owner);
		init();
	}

	public DictionaryModellesDialog(Frame owner) {
		super(owner);
		init();
	}

	private void init() {
		instance = this;
		setTitle("Dictionary");
		getContentPane().add(panel = new DictionaryPanel());
		setLayoutInfo(panel.getLayouts());
		pack();
	}

	/**
	 * Creation goes through createDialog. The constructed dialog's init is what fills instance
	 * before the following lines read it.
	 */
	public static DictionaryModellesDialog showWindow(Component parent) {
		if (instance == null) {
			createDialog(parent, DictionaryModellesDialog.class);
		}
		if (!instance.isVisible()) {
			instance.setVisible(true);
		}
		return instance;
	}

	public void dispose() {
		super.dispose();
		instance = null;
	}

	public void setDictionary(DictionarySpec dictionary) {
		panel.setDictionary(dictionary);
	}

	public void setWord(String word) {
		panel.setWord(word);
	}
}
