/*
 * Swing table that shows and edits a list of Rule objects, one row per rule, with columns for
 * node, type, expression and mask. Every cell holds the whole Rule, and each column's renderer
 * picks the field it displays. setRules must be called before addRule or deleteSelected, because
 * it creates the model that both methods use.
 */
package net.ralvazo.jdc.g3d;

import java.util.ArrayList;

import org.jallerex.utils.swing.ListTableModel;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTableCellRendererEditor;
import org.jallerex.utils.swing.cellEditors.EnumCombo;
import org.jallerex.utils.swing.cellEditors.REManager;

public class RulesTable extends MyTable {
	private ListTableModel<Rule> model;

	public RulesTable() {
		registerColumnWidthsCache(getClass());
	}

	/**
	 * Runs after setModel, because setting a model can rebuild the columns and drop renderers
	 * installed earlier.
	 */
	private void installRenderers() {
		new SimpleTableCellRendererEditor() {
			@Override
			protected String getCellText(Object value) {
				return ((Rule) value).getX3dNode();
			}
		}.install(this, 0);

		getColumnModel().getColumn(1).setCellRenderer(
				new SimpleTableCellRenderer() {
					@Override
					protected String getCellText(Object value) {
						return ((Rule) value).getType().toString();
					}
				});

		// The type column is edited through a combo box listing the Rule.Type constants.
		getColumnModel().getColumn(1).setCellEditor(
				new REManager.ComboCellEditor(new EnumCombo(Rule.Type.class)));

		new SimpleTableCellRendererEditor() {
			@Override
			protected String getCellText(Object value) {
				return ((Rule) value).getExpression();
			}
		}.install(this, 2);
		new SimpleTableCellRendererEditor() {
			@Override
			protected String getCellText(Object value) {
				return ((Rule) value).getMask();
			}
		}.install(this, 3);
	}

	public void setRules(ArrayList<Rule> rules) {
		setModel(model = new ListTableModel<Rule>(rules, new String[] {
				"3D Node", "Type", "Expression", "Mask" }) {
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				// Column 0 yields the Rule object itself, so edits change that rule in place.
				Rule rule = getValueAt(rowIndex, 0);
				switch (columnIndex) {
				case 0:
					rule.setX3dNode((String) aValue);
					break;
				case 1:
					rule.setType((Rule.Type) aValue);
					break;
				case 2:
					rule.setExpression((String) aValue);
					break;
				case 3:
					rule.setMask((String) aValue);
					break;
				}
			};
		}.setEditable(new int[] { 0, 1, 2, 3 }));

		installRenderers();
	}

	public void addRule(Rule rule) {
		model.add(rule);
	}

	public void deleteSelected() {
		model.removeRows(getSelectedRows());
	}
}
