/*
 * Modal dialog that builds a Locale from any ISO language code and, optionally, an ISO country
 * code, showing the result's display name as the choices change. askForLocale opens it over the
 * window holding the given component and returns the chosen locale after OK, or null otherwise.
 * The combos hold raw codes and their renderers show display names. The country counts only while
 * its check box is ticked, which enables the country combo; getSelectedLocale reads that enabled
 * state.
 */
package org.jallerex.utils.swing.lang;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class AllLocalesSelectionDialog extends MyDialog {
	private JCheckBox hasCountry;
	private JComboBox countryOption;
	private JComboBox languageOption;
	private JLabel localeLabel;

	private AllLocalesSelectionDialog(Dialog dialog, Locale select) {
		super(dialog);
		init(select);
	}

	private AllLocalesSelectionDialog(Frame frame, Locale select) {
		super(frame);
		init(select);
	}

	public static Locale askForLocale(Component comp) {
		return askForLocale(comp, null);
	}

	public static Locale askForLocale(Component comp, Locale select) {
		AllLocalesSelectionDialog dlg = createDialog(comp, select);
		return dlg.launchModal() ? dlg.getSelectedLocale() : null;
	}

	/**
	 * The owner is the nearest ancestor window; anything that is not a Frame is cast to a Dialog.
	 */
	public static AllLocalesSelectionDialog createDialog(Component comp, Locale select) {
		Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, comp);
		if (w instanceof Frame)
			return new AllLocalesSelectionDialog((Frame) w, select);
		else
			return new AllLocalesSelectionDialog((Dialog) w, select);
	}

	private void init(Locale select) {
		setModal(true);
		setTitle("Select Language");
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(new JLabel("Language:"), gc(0, 0));
		getContentPane().add(languageOption = createLanguageOption(select), gc(1, 0));
		getContentPane().add(hasCountry = new JCheckBox("Country:"), gc(0, 1));
		// Unticked at start, so the first locale shown has a language only.
		hasCountry.setSelected(false);
		getContentPane().add(countryOption = createCountryOption(), gc(1, 1));
		getContentPane().add(new JLabel("Locale:"), gc(0, 2));
		getContentPane().add(localeLabel = new JLabel(), gc(1, 2));
		GridBagConstraints gc = gc(0, 3);
		gc.gridwidth = 2;
		getContentPane().add(createOkCancelPanel(), gc);
		// One listener for both combos, so any selection refreshes the locale label.
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateLocaleLabel();
			}
		};
		languageOption.addItemListener(listener);
		countryOption.addItemListener(listener);
		hasCountry.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				countryOption.setEnabled(hasCountry.isSelected());
				updateLocaleLabel();
			}
		});
		// Syncs the combo with the check box before the first label update, which reads the
		// enabled state.
		countryOption.setEnabled(hasCountry.isSelected());
		updateLocaleLabel();
		pack();
	}

	/**
	 * Grid cells are left-aligned, stretched horizontally and padded by 4 pixels on each side.
	 */
	private GridBagConstraints gc(int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		return c;
	}

	private void updateLocaleLabel() {
		Locale locale = getSelectedLocale();
		// With an English default locale, "fr" and "CA" show "French (Canada) (fr_CA)".
		localeLabel.setText(locale.getDisplayName() + " (" + locale.toString() + ")");
	}

	public Locale getSelectedLocale() {
		// A disabled country combo gives an empty country, so the locale has a language only.
		return new Locale((String) languageOption.getSelectedItem(),
				countryOption.isEnabled() ? (String) countryOption.getSelectedItem() : "");
	}

	/**
	 * Only the language of select is preselected; its country is not carried over.
	 */
	private JComboBox createLanguageOption(Locale select) {
		JComboBox box = new JComboBox(Locale.getISOLanguages());
		box.setRenderer(new SimpleListCellRenderer() {
			@Override
			protected String getCellText(Object value) {
				return new Locale((String) value).getDisplayLanguage();
			}
		});
		if (select != null)
			box.setSelectedItem(select.getLanguage());
		return box;
	}

	private JComboBox createCountryOption() {
		JComboBox box = new JComboBox(Locale.getISOCountries());
		box.setRenderer(new SimpleListCellRenderer() {
			@Override
			protected String getCellText(Object value) {
				// An empty language lets the Locale give just the country's display name.
				return new Locale("", (String) value).getDisplayCountry();
			}
		});

		return box;
	}

}
