/*
 * Builds a button from an Action, with its model wrapped in MyButtonModel so that being enabled
 * also depends on its hierarchy.
 */
package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.JButton;

/** Использует MyButtonModel и ничего более 
 */
public class MyButton extends JButton {
	public MyButton(Action action) {
		super(action);
		setModel(new MyButtonModel(getModel(), this));
	}

	public MyButton setMnemo(int key) {
		super.setMnemonic(key);
		return this;
	}
}
