/*
 * Modal dialog wrapping a language list panel with an OK button; a double click in the list ends
 * it as OK. askForLanguage returns the panel's selected locale after OK, or null otherwise.
 */
package org.jallerex.utils.swing.lang;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.BoxLayout;

import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.swing.MyDialog;

public class SelectLanguageDialog extends MyDialog {
	private SelectLanguagePanel panel;

	public SelectLanguageDialog(Frame frame, Locale select) {
		super(frame);
		setTitle("Select Language");
		setModal(true);
		panel = new SelectLanguagePanel(select) {
			@Override
			protected void listDoubleClicked() {
				endDialog(MyDialog.OK);
			}
		};
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(panel);
		getContentPane().add(createOkPanel());
		pack();
	}

	public Locale getSelectedLocale() {
		return panel.getSelectedLocale();
	}

	public static Locale askForLanguage(Frame frame, Locale select) {
		SelectLanguageDialog dlg = new SelectLanguageDialog(frame, select);
		if (dlg.launchModal())
			return dlg.getSelectedLocale();
		else
			return null;
	}

	/**
	 * Opens the dialog with no owner for manual testing.
	 */
	@Test
	public static void main(String[] args) {
		new SelectLanguageDialog(null, Locale.ENGLISH).launchModal();
	}

}
