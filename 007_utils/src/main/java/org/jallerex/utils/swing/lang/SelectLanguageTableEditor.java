package org.jallerex.utils.swing.lang;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleListModel;

/**
 * Table cell editor whose combo lists the recently used locales plus an "Other..." entry. Picking
 * that entry opens the full locale dialog when the editor's value is read; a chosen locale is
 * saved to the recent list and the combo rebuilt, while cancelling returns the value the cell had
 * when editing began.
 */
public class SelectLanguageTableEditor extends DefaultCellEditor {
	private Object oldValue;

	public SelectLanguageTableEditor() {
		super(new Combo());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Kept so cancelling the locale dialog can give back the cell's value from before the
		// edit.
		oldValue = value;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	private static class Combo extends JComboBox {
		private ArrayList<Object> modelList;
		private SimpleListModel<Object> model;

		public Combo() {
			// The model keeps its own selected item and builds its list lazily on first access.
			setModel(model = new SimpleListModel<Object>() {
				private Object item;

				@Override
				public Object getElementAt(int index) {
					return getModelImpl().get(index);
				}

				@Override
				public int getSize() {
					return getModelImpl().size();
				}

				@Override
				public Object getSelectedItem() {
					return item;
				}

				@Override
				public void setSelectedItem(Object anItem) {
					item = anItem;
				}

			});
			setRenderer(new SimpleListCellRenderer() {
				@Override
				protected String getCellText(Object value) {
					// Locales are named in the combo's own locale.
					if (value instanceof Locale)
						return ((Locale) value).getDisplayName(getLocale());
					else
						return super.getCellText(value);
				}
			});
		}

		/**
		 * Built once from the stored recent locales, with the "Other..." entry always last.
		 */
		protected ArrayList<Object> getModelImpl() {
			if (modelList == null) {
				ArrayList<Locale> locales = SelectLanguagePanel.getRecentlyUsedLocales();
				modelList = new ArrayList<Object>(locales);
				modelList.add(OTHER);
			}
			return modelList;
		}

		/**
		 * Dropping the list makes the next access reread storage, and the change event makes the
		 * combo show it.
		 */
		public void invalidateModel() {
			modelList = null;
			model.fireListChanged();
		}

	}

	/**
	 * Marker entry, matched by identity in getCellEditorValue.
	 */
	private static final Object OTHER = new TitleProvider() {
		@Override
		public String getTitle(Locale locale) {
			return "Other...";
		}
	};

	@Override
	public Object getCellEditorValue() {
		Object value = super.getCellEditorValue();
		if (value == OTHER) {
			Combo combo = (Combo) getComponent();
			Locale loc = AllLocalesSelectionDialog.askForLocale(combo);
			if (loc != null) {
				SelectLanguagePanel.saveRecentlyUsedLocales(loc);
				combo.invalidateModel();
				return loc;
			} else
				return oldValue;
		} else
			return value;
	}

}
