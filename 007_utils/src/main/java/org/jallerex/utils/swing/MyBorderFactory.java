/*
 * Makes borders with a shared 5-pixel gap: a titled border with no outline, a panel that wraps a
 * component in such a border, and plain empty borders of 2 or 5 pixels per side.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class MyBorderFactory {

	private static final int gap = 5;

	public static int getGap() {
		return gap;
	}

	public static Border createEmptyBorder(String title) {
		// The title sits on an empty border whose only inset is 5 pixels at the top, so no line is
		// drawn and no side space is added.
		return BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(getGap(), 0, 0, 0), title);
	}

	public static JPanel createEmptyBorderPanel(String name, JComponent component) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(createEmptyBorder(name));
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	public static Border createSmallGapBorder() {
		int gap = 2;
	    return BorderFactory.createEmptyBorder(gap, gap, gap, gap);
	}

	public static Border createGapBorder() {
	    return BorderFactory.createEmptyBorder(MyBorderFactory.getGap(), MyBorderFactory.getGap(),
	            MyBorderFactory.getGap(), MyBorderFactory.getGap());
	}
}
