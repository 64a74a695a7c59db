/*
 * Contract for an action: title, icon, accelerator and tooltip for display, and run, which
 * receives the component the action works on.
 */
package org.jallerex.utils.actions;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public interface IAction {

	public abstract String getTitle();
	public abstract Icon getIcon();

	public abstract void run(Component component);

	public abstract KeyStroke getAcc();

	public abstract String getTooltipText();

}
