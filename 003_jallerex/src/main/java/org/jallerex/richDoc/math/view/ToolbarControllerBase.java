package org.jallerex.richDoc.math.view;

import javax.swing.JToolBar;

import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ActionControllerBase;

/**
 * Builds a toolbar once and refreshes it afterwards: without an old toolbar a new one is created
 * and filled, otherwise the old one is reused and updated. updateToolbar runs in both cases.
 */
public abstract class ToolbarControllerBase extends ActionControllerBase {
	protected JToolBar toolbar;

	public ToolbarControllerBase(ActionContext context, JToolBar oldToolbar, String name) {
		super(context);
		if (oldToolbar == null) {
			toolbar = createToolbar(name);
			fillToolbar();
		} else {
			toolbar = oldToolbar;
			updateExistingToolbar();
		}
		updateToolbar();
	}

	protected JToolBar createToolbar(String name) {
		return new JToolBar(name);
	}

	protected JToolBar getToolbar() {
		return toolbar;
	}

	public void fillToolbar() {
	}

	protected void updateExistingToolbar() {
	}

	protected void updateToolbar() {
	}
}
