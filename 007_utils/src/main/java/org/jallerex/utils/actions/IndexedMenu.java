/*
 * Pairs a menu component with a table from item id to menu item, so items can be found by id; an
 * unknown id yields null.
 */
package org.jallerex.utils.actions;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class IndexedMenu {
	
	private JComponent menu;
	private Hashtable<String, JMenuItem> index;

	IndexedMenu(JComponent menu, Hashtable<String, JMenuItem> index) {
		this.menu = menu;
		this.index = index;
	}

	public JMenuItem getItem(String id) {
		return index.get(id);
	}
	
	public JComponent getMenu() {
		return menu;
	}

}
