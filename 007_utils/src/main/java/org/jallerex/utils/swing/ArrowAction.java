/*
 * Abstract Swing action that shows an ArrowIcon of the given type as its small icon.
 */
package org.jallerex.utils.swing;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Actionに矢印を付ける
 */
public abstract class ArrowAction extends AbstractAction {
	public ArrowAction( ArrowIcon.Type type ){
		putValue(Action.SMALL_ICON,new ArrowIcon(type));
	}
}
