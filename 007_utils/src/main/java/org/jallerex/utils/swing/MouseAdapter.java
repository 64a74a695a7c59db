package org.jallerex.utils.swing;

import java.awt.Component;

/**
 * Mouse and mouse-motion adapter that registers itself on a component with install. The wheel
 * is left to the component's parents, so a scroll pane around it still scrolls.
 */
public class MouseAdapter extends java.awt.event.MouseAdapter {
	public void install(Component comp) {
		comp.addMouseListener(this);
		comp.addMouseMotionListener(this);
	}
}
