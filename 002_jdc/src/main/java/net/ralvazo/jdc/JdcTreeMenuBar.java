/*
 * Menu bar for the tree window, holding one Edit menu that createEditMenu builds with no items.
 */
package net.ralvazo.jdc;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class JdcTreeMenuBar extends JMenuBar
{
	public JdcTreeMenuBar(JdcTreeActions actions)
	{
		add(createEditMenu(actions));
	}

	private JMenu createEditMenu(JdcTreeActions actions)
	{
		JMenu menu = new JMenu("Edit");
		return menu;
	}
	
	
}
