package org.jallerex.utils.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Icons in a row from left to right, gap pixels apart, each centred vertically.
 */
public class CompoundIcon implements Icon {
	private int gap;
	private Icon[] icons;

	public CompoundIcon(int gap, Icon... icons) {
		this.gap = gap;
		// Icons looked up with ResourceManager.safeGetIcon are null when the image is missing.
		ArrayList<Icon> list = new ArrayList<Icon>();
		for (Icon icon : icons)
			if (icon != null)
				list.add(icon);
		this.icons = list.toArray(new Icon[list.size()]);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int height = getIconHeight();
		for (Icon icon : icons) {
			icon.paintIcon(c, g, x, y + (height - icon.getIconHeight()) / 2);
			x += icon.getIconWidth() + gap;
		}
	}

	public int getIconWidth() {
		int width = gap * Math.max(0, icons.length - 1);
		for (Icon icon : icons)
			width += icon.getIconWidth();
		return width;
	}

	public int getIconHeight() {
		int height = 0;
		for (Icon icon : icons)
			height = Math.max(height, icon.getIconHeight());
		return height;
	}
}
