package org.jallerex.utils.gui.wizard;

import java.awt.BorderLayout;

import org.jallerex.utils.swing.MyFrame;

/**
 * Frame hosting a WizardPanel. Unlike WizardDialog, it sets no default button.
 */
public abstract class WizardFrame extends MyFrame {
	protected WizardPanel panel;

	public WizardFrame(String title) {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel = new WizardPanel(title), BorderLayout.CENTER);
	}

	public void addPages(WizardPage... pages) {
		panel.addPages(pages);
	}

	// The subclass calls it from its constructor to add its pages.
	protected abstract void populatePages();
}
