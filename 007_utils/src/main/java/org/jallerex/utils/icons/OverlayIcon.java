package org.jallerex.utils.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a second, usually smaller one painted over its bottom left corner, as a shortcut
 * mark.
 */
public class OverlayIcon implements Icon {
	private Icon icon;
	private Icon overlay;

	public OverlayIcon(Icon icon, Icon overlay) {
		this.icon = icon;
		this.overlay = overlay;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		overlay.paintIcon(c, g, x, y + icon.getIconHeight() - overlay.getIconHeight());
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
