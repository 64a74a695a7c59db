/*
 * Scroll pane whose pane and viewport are both non-opaque, so the background behind them shows
 * through.
 */
package org.jallerex.utils.swing;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class TransparentScrollPane extends JScrollPane
{
	public TransparentScrollPane(final JComponent component)
	{
		super(component);
		setOpaque(false);
		getViewport().setOpaque(false);
	}
}
