/*
 * Panel listing recently used locales, stored in OptionsCache under keys "language1", "language2"
 * and so on. The list is read once at construction, the current locale is put first if missing,
 * and the "Other" button appends any locale picked in the full locale dialog. When disposed, the
 * selection is written back first and the other entries after it, so the latest choice heads the
 * list next time.
 */
package org.jallerex.utils.swing.lang;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class SelectLanguagePanel extends JPanel implements DisposeListener {
	private JList list;
	private ArrayList<Locale> modelList;

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	protected void listDoubleClicked() {
	}

	public SelectLanguagePanel(Locale currentLocale) {
		modelList = createLocaleModel();
		if (currentLocale != null && !modelList.contains(currentLocale)) {
			modelList.add(0, currentLocale);
		}
		ListListModel<Locale> listModel = new ListListModel<Locale>(modelList);
		list = new JList(listModel);
		list.setVisibleRowCount(3);
		if (currentLocale != null) {
			list.setSelectedValue(currentLocale, true);
		}
		list.setCellRenderer(new SimpleListCellRenderer() {
			@Override
			protected String getCellText(Object value) {
				return ((Locale) value).getDisplayName();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press with a click count above one counts as a double click.
				if (e.getClickCount() > 1) {
					listDoubleClicked();
				}
			}
		});
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new JScrollPane(list));
		add(MyDialog.createVerticalStrut(10));
		add(new LeftPanel(new JButton(new AbstractAction("Other") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The appended locale is selected at once; it becomes the stored head only when
				// the panel is disposed.
				Locale loc = AllLocalesSelectionDialog.askForLocale(SelectLanguagePanel.this);
				if (loc != null) {
					modelList.add(loc);
					listModel.fireListChanged();
					list.setSelectedIndex(modelList.size() - 1);
				}
			}
		})));
	}

	private ArrayList<Locale> createLocaleModel() {
		return getRecentlyUsedLocales();
	}

	/**
	 * Reads keys from "language1" upwards and stops at the first missing one; with nothing stored
	 * the list holds just "en".
	 */
	public static ArrayList<Locale> getRecentlyUsedLocales() {
		ArrayList<Locale> list = new ArrayList<Locale>();
		int index = 1;
		for (;;) {
			String lang = OptionsCache.get(SelectLanguagePanel.class, "language" + index);
			if (lang == null) {
				if (list.isEmpty())
					list.add(StringUtils.getLocale("en"));
				return list;
			}
			list.add(StringUtils.getLocale(lang));
			index++;
		}
	}

	public Locale getSelectedLocale() {
		return (Locale) list.getSelectedValue();
	}

	public void setSelectedLocale(Locale locale) {
		list.setSelectedValue(locale, true);
	}

	public void disposed() {
		saveRecentlyUsedLocales(getSelectedLocale(), modelList);
	}

	public static void saveRecentlyUsedLocales(Locale selectedLocale) {
		saveRecentlyUsedLocales(selectedLocale, getRecentlyUsedLocales());
	}

	/**
	 * The selection takes "language1" and every other locale follows in order, skipping the
	 * selection; selected de with [en, de, fr] stores de, en, fr.
	 */
	public static void saveRecentlyUsedLocales(Locale selectedLocale, List<Locale> locales) {
		int index = 1;
		if (selectedLocale != null) {
			OptionsCache.put(SelectLanguagePanel.class, "language" + index, selectedLocale.toString());
			index = 2;
		}
		for (Locale locale : locales) {
			if (!locale.equals(selectedLocale)) {
				OptionsCache.put(SelectLanguagePanel.class, "language" + (index++), locale.toString());
			}
		}
	}
}
