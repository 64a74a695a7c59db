/*
 * Builds compact, non-opaque buttons with no vertical margin and 6 pixels on each side, and lets a
 * mnemonic be set in a chain with its letter underlined.
 */
package org.jallerex.utils.swing;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

public class LowButton extends JButton {
	public LowButton() {
		this("");
	}

	public LowButton(String text) {
		super(text);
		updateInsets();
		setOpaque(false);
	}

	public LowButton(Action action) {
		super(action);
		updateInsets();
		setOpaque(false);
	}

	private void updateInsets() {
		setMargin(new Insets(0, 6, 0, 6));
	}

	public LowButton setMn(int key) {
		setMnemonic(key);
		char ch=getMnemonicChar(key);
		// Keys outside 0-9 and A-Z give 0 and leave the underline alone; VK_S on "Save" matches
		// 's' at index 0.
		if(ch!=0)
			setDisplayedMnemonicIndex(getText().toLowerCase().indexOf(ch));

		return this;
	}

	private char getMnemonicChar(int key) {
		char ch=0;
		if(key>='0'&&key<='9')ch=(char)(key-'0'+'0');
		if(key>='A'&&key<='Z')ch=(char)(key-'A'+'a');
		return ch;
	}

}
