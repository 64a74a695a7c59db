/*
 * Popup menu whose add(Component) is synchronized on the menu, so concurrent calls through it run
 * one at a time.
 */
package org.jallerex.utils.swing;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * 項目の追加を同期化したPopupMenu
 */
public class AsyncPopupMenu extends JPopupMenu {
	
	/**
	 * 項目を追加する
	 * 
	 * @param c
	 */
	@Override
	public synchronized Component add(Component c) {
		return super.add(c);
	}
}
