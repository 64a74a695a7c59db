package com.sun.java.swing.plaf.windows;

/**
 * Stand-in for the Windows look and feel, which only Windows builds of the JDK have. Other look
 * and feels always underline mnemonics, so hiding them has nothing to do here.
 */
public class WindowsLookAndFeel {
	public static void setMnemonicHidden(boolean hide) {
	}
}
