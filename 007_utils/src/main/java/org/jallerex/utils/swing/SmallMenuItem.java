/*
 * Menu item with the arrow icon, the check icon and the text-icon gap removed, whose maximum size
 * equals its preferred size.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.MenuItemUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class SmallMenuItem extends JMenuItem {

	private static final String MAX_TEXT_WIDTH = "maxTextWidth";

	public SmallMenuItem(Icon icon) {
		super(icon);
	}

	public SmallMenuItem(Action action) {
		super(action);
	}

	/**
	 * Requires a JComponent parent whenever the item is sized. Resetting the parent's
	 * "maxTextWidth" property to 0 keeps a width stored there from being applied to this item.
	 */
	@Override
	public Dimension getPreferredSize() {
		((JComponent) getParent()).putClientProperty(MAX_TEXT_WIDTH, 0);
		Dimension size = super.getPreferredSize();
		return size;
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * The passed UI is ignored, so every UI installation, including look-and-feel updates, gets
	 * this stripped-down basic UI.
	 */
	@Override
	public void setUI(MenuItemUI ui) {
		ui = new BasicMenuItemUI() {
			@Override
			protected void installDefaults() {
				super.installDefaults();
				arrowIcon = null;
				checkIcon = null;
				defaultTextIconGap = 0;
			}

		};
		super.setUI(ui);
	}

}
