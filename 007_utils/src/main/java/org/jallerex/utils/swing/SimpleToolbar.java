/*
 * Toolbar that cannot float, has no border, and optionally adds the given components in order.
 */
package org.jallerex.utils.swing;

import javax.swing.JComponent;
import javax.swing.JToolBar;

public class SimpleToolbar extends JToolBar {

	public SimpleToolbar() {
		setFloatable(false);
		setBorder(null);
	}

	public SimpleToolbar(JComponent... components) {
		this();
		for (int i = 0; i < components.length; i++) {
			add(components[i]);
		}
	}

}
