/*
 * Maps a column's value class to a table cell renderer and a cell editor, picking by exact class
 * identity with enums and user-value providers as the type-based cases. Combo-based editors open
 * their popup as soon as editing starts, and the font and colour editors turn the combo's
 * selection into the value the table stores. The shared AUTO and CUSTOM objects are sentinel
 * values: the font editor returns AUTO for an empty choice and the colour editor treats CUSTOM as
 * a request to open a colour dialog. User-value editors hand the whole edit to a provider class
 * created by reflection.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.gui.ColorDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ClosedIntRange;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.lang.Percentage;
import org.jallerex.utils.lang.TitleProvider;

public class REManager {
	
	/**
	 * Sentinel for an automatic value; toString gives the fixed key "auto" while getTitle looks up
	 * the localized text stored under that same key for REManager.
	 */
	public static final Object AUTO = new TitleProvider() {
		
		public String toString(){
			return "auto";
		};

		public String getTitle(Locale locale) {
			return MyLocalizable.s(REManager.class, locale, "auto");
		}
	};
	
	/**
	 * Sentinel compared by identity in the colour editor, where choosing it opens the colour
	 * dialog instead of storing the object.
	 */
	public static final Object CUSTOM = new TitleProvider() {

		public String toString(){
			return "custom";
		};

		public String getTitle(Locale locale) {
			return MyLocalizable.s(REManager.class, locale, "custom");
		}
	};


	public static TableCellRenderer createRendererByType(Class<?> columnClass) {
		return createRendererByType(columnClass, false);
	}

	/**
	 * Checks run in order and use == on the class, so a subclass of Color, Boolean, Point or
	 * Percentage falls through to RendererBase; Percentage shares the enum-style renderer, and the
	 * inherited flag is passed to every renderer.
	 */
	public static TableCellRenderer createRendererByType(Class<?> columnClass, boolean inherited) {
		if(columnClass==Color.class)
			return new ColorCellRenderer(inherited);
		
		if(columnClass==Boolean.class)
			return new BooleanRenderer(inherited);
		
		if(columnClass==Point.class)
			return new PointCellRenderer(inherited);
		
		if(columnClass.isEnum())
			return new EnumStyleRenderer(inherited);
		
		if(columnClass==Percentage.class)
			return new EnumStyleRenderer(inherited);
		
		return new RendererBase(inherited);
	}
	
	public static class ComboCellEditor extends DefaultCellEditor{
		public ComboCellEditor(JComboBox combo) {
			super(combo);
		}
		
		/**
		 * The popup is opened later because the editor component is not yet added to the table
		 * when this method returns; the isShowing check skips it if editing ended before the
		 * runnable ran.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			final Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					if(component.isShowing())
						((JComboBox)component).showPopup();
				}
			});
			
			return component;
		}
	}
	
	/**
	 * The text field only satisfies DefaultCellEditor; the stored value comes from a provider, and
	 * getCellEditorValue returns that instead of the field's text.
	 */
	private static class UserValueCellEditor extends DefaultCellEditor {

		private Class<? extends UserValueProvider> type;
		private Object defaultValue;
		private Object value;

		public UserValueCellEditor(Class<? extends UserValueProvider> type, Object defaultValue) {
			super(new JTextField());
			this.type = type;
			this.defaultValue = defaultValue;
		}
		
		public Object getCellEditorValue() {
			return value;
		}
		
		public Component getTableCellEditorComponent(JTable table, final Object value, boolean isSelected, int row, int column) {
			
			final Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			
			// Each edit creates a fresh provider, passes it the editor component and the cell's
			// current value, and then calls stopCellEditing so the table reads the provided value
			// straight away.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					UserValueProvider inst = createUserValueProvider(type);
					UserValueCellEditor.this.value = inst.provideValue(comp, value);
					stopCellEditing();
				}
			});
			return comp;
		}

	}

	/**
	 * The class needs a public no-argument constructor; any exception while finding or calling it
	 * makes this return null.
	 */
	public static UserValueProvider createUserValueProvider(Class t) {
		try {
			
			return (UserValueProvider) t.getConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public static TableCellEditor createEditorByType(Class<?> type){
		return createEditorByType(type, null);
	}

	public static Color askForCustomValue(Component comp, Color def) {
		Color color = ColorDialog.showDialog(comp, def);
		return color;
	}

	/**
	 * The meaning of defaultValue depends on the type: for Color it must be a Color array with at
	 * least two entries, for FontFamily and enums it is the initial choice, and Boolean passes it
	 * on. Enums are tested before UserValueProvider, so an enum implementing that interface gets
	 * the enum combo.
	 */
	public static TableCellEditor createEditorByType(Class<?> type, final Object defaultValue) {
		
		if(type==Color.class){
			final Color[] colors = (Color[]) defaultValue;
			return new ComboCellEditor(new ColorCombo(colors[0], colors[1])){

				public Object getCellEditorValue() {
					// A ColorDecorator is unwrapped to its Color; selecting CUSTOM opens the
					// dialog seeded with the second array entry and returns whatever colour it
					// gives back.
					Object value = super.getCellEditorValue();
					
					if(value instanceof ColorCombo.ColorDecorator)
						value = ((ColorCombo.ColorDecorator)value).getColor();

					if(value==CUSTOM)
						value =  askForCustomValue(null, colors[1]);

					return value;
				}
			};
		}else if(type==FontFamily.class){
			final FontFamily def = (FontFamily) defaultValue;
			return new ComboCellEditor(new FontCombo(def)){
				
				public Object getCellEditorValue() {
					Object value = super.getCellEditorValue();
					
					// A null or blank choice, such as "  ", becomes AUTO; typed text becomes a
					// FontFamily, and any other object is returned unchanged.
					if(value == null || value.toString().trim().length()==0)
						return AUTO;
					
					if(value instanceof String)
						value = new FontFamily((String)value);
					
					return value;
				}
			};
		}else if(type==Boolean.class)
			return new BooleanCellEditor(defaultValue);
		else if(type==Point.class)
			return new PointCellEditor(new JTextField());
		
		else if(type==Charset.class)
			return new ComboCellEditor(new CharsetCombo());

		else if(type==File.class)
			return new DefaultCellEditor(new FileTextField()){
				@Override
				public Object getCellEditorValue() {
					// The field text is always read as a String and wrapped in a File.
					return new File((String)super.getCellEditorValue());
				}
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
					// A Formula cell is edited through its unexpanded text rather than the formula
					// object itself.
					if(value instanceof Formula)
						value = ((Formula)value).getUnexpandedValue();
					return super.getTableCellEditorComponent(table, value, isSelected, row, column);
				}
			};
		
		else if(type.isEnum())
			return new ComboCellEditor(new EnumCombo(ClassUtils.getEnumClass((Class<Enum>) type), (Enum)defaultValue));
		
		else if(UserValueProvider.class.isAssignableFrom(type))
			return new UserValueCellEditor((Class<? extends UserValueProvider>) type, defaultValue);

		else if (type == Float.class)
			return new FloatCellEditor(new JTextField());

		else if (type == Double.class)
			return new DoubleCellEditor(new JTextField());

		else if(type == Percentage.class)
			return new PercentageCellEditor(new JTextField());

		else if (type == Integer.class)
			return new IntegerCellEditor(new JTextField());

		else if (type == ClosedIntRange.class)
			return new IntRangeCellEditor(new JTextField());

		
		// Fallback plain text editor, used for both tables and trees, applying the same Formula
		// unwrapping in each.
		return new DefaultCellEditor(new JTextField()) {
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

				if(value instanceof Formula)
					value = ((Formula)value).getUnexpandedValue();

				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}
			
			@Override
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

				if(value instanceof Formula)
					value = ((Formula)value).getUnexpandedValue();

				return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
			}
		};
	}


}
