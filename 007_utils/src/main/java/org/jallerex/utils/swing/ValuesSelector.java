/*
 * Shows a modal dialog with a checkbox table so the user can pick a subset of a collection.
 * Options are set through chained setters before askForValues is called. During the dialog the
 * renderer reads the selection set and the toggle editor writes it. On OK the chosen values come
 * back in the collection's own order; on cancel the result is null.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jallerex.utils.lang.CollectionUtils;

public class ValuesSelector {
	private String title;
	private Set preSelectedValues;
	private Collection values;
	private Component comp;
	private CollectionUtils.Transformer<?, String> transformer;
	/**
	 * When more than this many values are ticked, the earliest-selected ones are dropped.
	 */
	private int maxValues = Integer.MAX_VALUE;
	private CollectionUtils.Transformer<?, Boolean> enableProvider;
	/**
	 * Insertion order makes the earliest selection the first one evicted. It stays null until
	 * askForValues runs.
	 */
	private LinkedHashSet<Object> selectedValues;
	private ListTableModel model;
	private TableCellRenderer renderer;

	public ValuesSelector setRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
		return this;
	}

	public ListTableModel getModel() {
		return model;
	}

	public ValuesSelector(Component comp, String title, Collection<?> values) {
		super();
		this.title = title;
		this.comp = comp;
		this.values = values;
	}

	public ValuesSelector setPreSelectedValues(Set<?> preSelectedValues) {
		this.preSelectedValues = preSelectedValues;
		return this;
	}

	public ValuesSelector setTextTransformer(CollectionUtils.Transformer<?, String> transformer) {
		this.transformer = transformer;
		return this;
	}

	public ValuesSelector setEnableProvider(CollectionUtils.Transformer<?, Boolean> enableProvider) {
		this.enableProvider = enableProvider;
		return this;
	}

	/**
	 * selectedValues is only assigned in askForValues, so this method and getSelectedValues need
	 * that call first.
	 */
	public boolean isSelected(Object o) {
		return selectedValues.contains(o);
	}

	public LinkedHashSet<Object> getSelectedValues() {
		return selectedValues;
	}

	public <T> T[] askForValues(final Class<T> clazz) {
		MyDialog dialog = MyDialog.createDialog(comp, "askForValues#" + clazz);
		dialog.setModal(true);
		dialog.setTitle(title);
		Container content = dialog.getContentPane();
		content.setLayout(new BorderLayout());

		// The preset is copied into a new set, so toggling never alters the caller's set. Each
		// call starts again from the preset.
		selectedValues = preSelectedValues != null ? new LinkedHashSet<Object>((Set<? extends Object>) preSelectedValues) : new LinkedHashSet<Object>();
		final List<T> valueList = CollectionUtils.createList(values);
		final ListTableModel<T> lModel = new ListTableModel<T>(valueList, "");
		model = lModel;
		// Every cell is editable, so each click reaches the toggle editor.
		JTable table = new MyTable(lModel) {
			public boolean isCellEditable(int row, int column) {
				return true;
			}
		};

		// The default renderer is stored in the field, so later calls reuse it.
		if (renderer == null) {
			renderer = new CheckRendererComponent() {
				protected boolean isSelected(Object value) {
					return selectedValues.contains(value);
				}

				protected String getCellText(Object value) {
					return transformer != null && value != null ? (String) ((CollectionUtils.Transformer) transformer).transform(value) : super.getCellText(value);
				}

				protected boolean isEnabled(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					if (enableProvider != null)
						return (Boolean) ((CollectionUtils.Transformer) enableProvider).transform(value);
					return true;
				}
			};
		}
		table.setDefaultRenderer(Object.class, renderer);
		table.setDefaultEditor(Object.class, new ToggleTableCellEditor() {
			protected void editorToggled(JTable table, Object value, boolean isSelected, int row, int column) {
				if (!selectedValues.contains(value))
					selectedValues.add(value);
				else
					selectedValues.remove(value);
				// With maxValues 2, selecting A, B and then C leaves three entries, so A is
				// removed and its row is repainted unchecked.
				while (selectedValues.size() > maxValues) {
					Object v = selectedValues.iterator().next();
					selectedValues.remove(v);
					lModel.fireRowUpdated(valueList.indexOf(v));
				}
				// The toggled row is repainted before the subclass hook runs.
				lModel.fireRowUpdated(row);
				onEditorToggled();
			}
		});

		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
		dialog.pack();
		// Because the dialog is modal, this call blocks until the dialog closes.
		dialog.setVisible(true);

		if (dialog.getReturnCode() == MyDialog.OK) {

			// Filtering valueList keeps the collection's order and leaves out preselected values
			// that are not in the collection.
			ArrayList<T> list = CollectionUtils.createList(CollectionUtils.filter(valueList, new CollectionUtils.Filter<T>() {
				public boolean matches(T value) {
					return selectedValues.contains(value);
				}
			}));

			// Array.newInstance creates an array whose runtime type is clazz.
			return list.toArray((T[]) Array.newInstance(clazz, list.size()));
		}

		return null;
	}

	/**
	 * Hook for subclasses, called after each toggle and after any evictions.
	 */
	protected void onEditorToggled() {
		// nothing here
	}

	public ValuesSelector setMaxValues(int maxValues) {
		this.maxValues = maxValues;
		return this;
	}
}
