/*
 * A table renderer and editor that shows a combo box listing the constants of one enum class. The
 * combo's model keeps its selection in the outer selectedItem field, so the value is read back
 * through that field.
 */
package org.jallerex.utils.swing;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class EnumCellRendererEditor extends SimpleTableCellRendererEditor {
	/**
	 * May be null, which makes the combo list empty.
	 */
	private Class<? extends Enum> enm;
 	public EnumCellRendererEditor(TableModel model, Class<? extends Enum> enm) {
		super(model);
		this.enm = enm;
	}

	/**
	 * Text and icon calls do nothing; the value is the combo's selection.
	 */
	private static class Combo extends JComboBox implements RendererEditorComponent {
		private static final long serialVersionUID = 1L;

		public Combo(SimpleComboBoxModel model) {
			super(model);
		}

		@Override
 		public void init(JTable table, Object value, boolean isSelected,
 				boolean hasFocus, int row, int column) {
 			// just to implement the interface
 		}
 
 		@Override
 		public void setText(String value) {
 		}
 
 		@Override
 		public String getText() {
 			return null;
 		}
 
 		@Override
 		public void setIcon(Icon icon) {
 		}
 
 		@Override
 		public Object getEditorValue() {
 			return this.getSelectedItem();
 		}
 	}
 
	/**
	 * Shared by every combo this instance creates, because their models all read and write this
	 * one field.
	 */
	protected Object selectedItem;
	
 	@Override
	protected RendererEditorComponent createRendererEditor() {
		// Re-reads the enum constants on each call rather than caching them.
		return new Combo(new SimpleComboBoxModel()
		{
 			@Override
 			public Object getSelectedItem() {
 				return selectedItem;
 			}
 
 			@Override
 			public void setSelectedItem(Object anItem) {
 				selectedItem = anItem;
 			}
 
 			@Override
 			public int getSize() {
 				// A null enum class gives an empty list instead of failing.
 				return enm!=null?enm.getEnumConstants().length:0;
 			}
 
 			@Override
 			public Object getElementAt(int index) {
 				return enm.getEnumConstants()[index];
 			}
		});
	}
}
