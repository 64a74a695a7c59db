/*
 * Tabbed pane that keeps one colour per tab component. After the normal painting, it fills each
 * recorded tab's bounds with that colour. setBackgroundAt records a colour and repaints just that
 * tab.
 */
package net.ralvazo.jdc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane that can set the background of the tabs.
 */
public class MyTabbedPane extends JTabbedPane
{
	/**
	 * Colours keyed by tab component. Entries whose component is no longer a tab are dropped at
	 * the next paint. Hashtable rejects a null colour.
	 */
	private Hashtable<Component, Color> backgrounds = new Hashtable<Component, Color>();

	public MyTabbedPane(int tabPlacement)
	{
		super(tabPlacement);
	}

	/**
	 * Overriden to paint the backgrounds.
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		for (Iterator<Component> it = backgrounds.keySet().iterator(); it.hasNext();)
		{
			Component c = it.next();
			int index = indexOfComponent(c);
			if (index == -1)
			{
				// Removing through the iterator drops stale entries while looping without a
				// ConcurrentModificationException.
				it.remove();
				continue;
			}
			Rectangle b = getBoundsAt(index);
			// getBoundsAt gives null for a tab that is not currently shown, and such a tab is
			// skipped.
			if (b != null)
			{
				g.setColor(backgrounds.get(c));
				g.fillRect(b.x, b.y, b.width, b.height);
			}
		}
	}

	/**
	 * Sets the background for a tab.
	 */
	public void setBackgroundAt(JPanel panel, Color background)
	{
		backgrounds.put(panel, background);
		int index = indexOfComponent(panel);
		// A panel that is not yet a tab keeps its colour, which paintComponent uses once the panel
		// is added.
		if (index != -1)
		{
			Rectangle b = getBoundsAt(index);
			if (b != null) repaint(b);
		}
	}
}
