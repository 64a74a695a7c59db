package org.jallerex.utils.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse listener that calls doubleClicked on a double click of the left button.
 */
public abstract class DoubleClickTrigger extends MouseAdapter {
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
			doubleClicked(e);
	}

	protected abstract void doubleClicked(MouseEvent e);
}
