package org.jallerex.utils.swing;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * BLPanel with a one-pixel light gray line on each chosen side, given in Insets order.
 */
public class BorderPanel extends BLPanel {
	public BorderPanel(boolean top, boolean left, boolean bottom, boolean right) {
		setBorder(new MatteBorder(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0, Color.LIGHT_GRAY));
	}
}
