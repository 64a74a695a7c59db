/*
 * Hosts a WizardPanel in a MyDialog, installs keyboard actions and makes the panel's Next button
 * the default for Enter.
 */
package org.jallerex.utils.gui.wizard;

import org.jallerex.utils.swing.MyDialog;

public abstract class WizardDialog extends MyDialog {
	protected WizardPanel panel;

	public WizardDialog(String title) {
		getContentPane().add(panel = new WizardPanel(title));
		installKeyboardActions();
		getRootPane().setDefaultButton(panel.getNext());
	}

	public void addPages(WizardPage... pages) {
		panel.addPages(pages);
	}
}
