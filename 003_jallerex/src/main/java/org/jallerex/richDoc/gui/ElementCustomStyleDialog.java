/*
 * A modal dialog that edits the custom style of one or more view elements in a two-column
 * Property/Value tree table. The constructor builds a working style: for one element, a clone of
 * its custom style or an empty one; for several, only the entries they all share. Edits in the
 * Value column go through the table model's setFieldValue into that style, or into the element's
 * custom values map. The tree comes from the element's own template group or from the global
 * StyleTemplate, filtered unless "All Properties" is chosen. The radio choice is saved in
 * OptionsCache, and each change rebuilds the model on the event thread.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.style.StyleTemplateItem;
import org.jallerex.richDoc.style.StyleTemplateNode;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.ViewStyleElement;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.Percentage;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.cellEditors.REManager;
import org.jallerex.utils.swing.treeTable.SimpleTreeTableModel;
import org.jallerex.utils.swing.treeTable.TreeTable;

public class ElementCustomStyleDialog extends MyDialog {
	private StyleTemplate template;
	private TreeTable<StyleTemplateNode> table;
	private MutableStyle customStyle;
	private IViewStyleElement[] elements;
	private JRadioButton rbAll;
	private JRadioButton rbBasic;
	private boolean showAll;
	/**
	 * Set only when several elements are edited, as a clone of the starting common style; it stays
	 * null for a single element.
	 */
	private MutableStyle originalCustomStyle;

	/**
	 * Set only for a single element, and null otherwise, so isCustomValue guards every lookup in
	 * it.
	 */
	private Map<String, Object> customValues;

	public ElementCustomStyleDialog(IViewStyleElement[] elements) {
		setTitle("Properties");
		this.elements = elements;
		if (elements.length == 1) {
			if (elements[0].getModel().getCustomStyle() != null) {
				customStyle = elements[0].getModel().getCustomStyle().clone();
			} else {
				customStyle = new MutableStyle();
				
			}
			customValues = elements[0].getModel().getCustomValues();
		} else {
			// Several elements have no single custom values map, so customValues stays null and no
			// custom-value group is shown.
			customStyle = createCommonCustomStyle();
			originalCustomStyle = customStyle.clone();
		}
        template = StyleTemplate.getInstance();
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        
        getContentPane().add(new JScrollPane(table = new TreeTable<StyleTemplateNode>() {
        	public boolean isCellEditable(int row, int column) {
        		// Only the Value column of item rows is editable, so group rows can never open an
        		// editor.
        		return column == 1 && getModel().getValueAt(row, 0) instanceof StyleTemplateItem;
        	}
        	public TableCellEditor getCellEditor(int row, int column) {
        		return ElementCustomStyleDialog.this.getCellEditor(row);
        	}

        	public TableCellRenderer getCellRenderer(int row, int column) {
        		if (column != 1) {
        			return super.getCellRenderer(row, column);
        		}
        		StyleTemplateNode node = (StyleTemplateNode)getModel().getValueAt(row, 0);
        		if (node instanceof StyleTemplateItem) {
        			StyleTemplateItem item = (StyleTemplateItem)node;
        			// The flag is true when the property is neither a custom value nor set in
        			// customStyle, which means the value shown comes from getCommonValue.
        			return REManager.createRendererByType(item.getType(),
        					!isCustomValue(item.getName()) && !customStyle.hasValue(item.getName()));
        		}
        		return SimpleTableCellRenderer.BLANK;
        	}
        }), BorderLayout.CENTER);
        table.setTreeRenderer(new SimpleTreeCellRenderer() {
        	protected Color getCellForeground(JTree tree, Object value,
        			boolean selected, boolean expanded, boolean leaf, int row,
        			boolean hasFocus) {
        		// Groups are drawn dark blue and bold; returning null keeps the renderer's default
        		// colour for items.
        		return value instanceof StyleTemplateGroup ? new Color(0,0,128) : null;
        	}
        	protected Font getCellFont(JTree table, int row, boolean expanded,
		            Object value) {
        		if (value instanceof StyleTemplateGroup) {
        			return font.deriveFont(Font.BOLD);
        		} else {
        			return font;
        		}
            }

        });
        table.setRootIsVisible(false);
        // The table must exist before this call, because selecting a radio fires radioChanged, and
        // that fills the table model.
        setupRadios();
        getContentPane().add(createOkCancelPanel(), BorderLayout.PAGE_END);
        pack();

        table.requestFocusInWindow();
    }

	/**
	 * Keeps only the keys that every element's custom style has with equal values. For example,
	 * {a=1, b=2} and {a=1, b=3} give {a=1}. If any element has no custom style, the result is
	 * empty.
	 */
	private MutableStyle createCommonCustomStyle() {
		if (elements[0].getModel().getCustomStyle() == null) {
			return new MutableStyle();
		}
		MutableStyle style = elements[0].getModel().getCustomStyle().clone();
		
		for (IViewStyleElement element : elements) {
			MutableStyle s = element.getModel().getCustomStyle();
			if (s == null) {
				return new MutableStyle();
			} 
			Iterator<String> it = style.keys().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (!s.hasValue(key) || !s.getValue(key).getValue().equals(style.getValue(key).getValue())) {
					it.remove();
				}
			}
		}
		return style;
	}
	private void setupRadios() {
		getContentPane().add(new LeftPanel(
			new MyLabel("Show"), 
			rbBasic = new JRadioButton("Basic Properties"),
			rbAll = new JRadioButton("All Properties")), BorderLayout.PAGE_START);
		MySwingUtils. createGroup(
			rbBasic, rbAll
         );
		ChangeListener rbListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				radioChanged();
			}
		};
		rbBasic.addChangeListener(rbListener);
		rbAll.addChangeListener(rbListener);
		// The listeners are attached before this selection, so the selection itself triggers
		// radioChanged and the first setupTableModel.
		if ("true".equals(OptionsCache.get(getClass(), "showAll"))) {
			rbAll.setSelected(true);
			showAll = true;
		} else {
			rbBasic.setSelected(true);
		}
	}
	protected void radioChanged() {
		// A toggle fires change events on both buttons, so the option is written only when the
		// selection really changed.
		if (rbAll.isSelected() != showAll) {
			showAll = rbAll.isSelected();
			OptionsCache.put(getClass(), "showAll", showAll);
		}
		// Every change event queues a rebuild, so one toggle can rebuild the model more than once;
		// all rebuilds give the same result.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setupTableModel();
			}
		});
		
	}
	/**
	 * Takes each element's auto value and applies the field default, or the enum's first constant,
	 * per element. It returns null when two elements differ. A null result is skipped, not treated
	 * as a difference: values null and 10 (with no default) give 10.
	 */
	private Object getCommonValue(StyleTemplateItem field) {
		String name = field.getName();
		Object value = null;
		for (IViewStyleElement element : elements) {
			Object v = ViewElement.getAutoStyleValue(element, name, null);
			if (v == null) {
				if (field.getDefValue() != null) {
					v = field.getDefValue();
				} else if (field.getType().isEnum()) {
					v = field.getType().getEnumConstants()[0];
				}
			}
			if (value == null) {
				value = v;
			} else if (!value.equals(v)) {
				return null;
			}
		}
		return value;
	}
    private void setupTableModel() {
    	StyleTemplateGroup customStyleTemplate = getCustomStyleTemplate();
    	// A single element's own template replaces the filtered global tree, and then no
    	// custom-value group is added.
    	StyleTemplateGroup root = customStyleTemplate != null ? customStyleTemplate : filter(this.template.getRoot());
    	table.setModel(new SimpleTreeTableModel<StyleTemplateNode>(root, new String[] {
            "Property", "Value"
        }) {
    		public Object getFieldValue(StyleTemplateNode node, int column) {
    			if (column != 0 && node instanceof StyleTemplateItem) {
    				StyleTemplateItem field = (StyleTemplateItem) node;
    				// Custom values are read from the map and are never merged with style values.
    				if (isCustomValue(field.getName())) {
    					return customValues.get(field.getName());
    				}
    				StyleValue customValue = customStyle.getValue(field.getName());
    				Object value;
    				if (customValue != null) {
    					value = customValue.getValue();
    				} else {
    					value = getCommonValue(field);
    				}
    				// Floats of a "%" property are wrapped for display; setFieldValue unwraps them
    				// before storing.
    				if ("%".equals(field.getVariant()) && (value instanceof Float)) {
    					value = new Percentage((Float)value);
    				}
    				return value;
    			} else {
    				return node;
    			}
    		}
		
    		public boolean isCellEditable(int columnCount) {
    			return true;
    		}
    		public void setFieldValue(StyleTemplateNode node, int column, Object value) {
    			// A null from the editor leaves everything as it was.
    			if (value == null) {
    				return;
    			}
    			if (isCustomValue(node.getName())) {
    				customValues.put(node.getName(), value);
    				return;
    			} else if (value instanceof Percentage) {
					value = ((Percentage)value).getValue();
				}
    			
    			StyleTemplateItem item = (StyleTemplateItem)node;
				String name = item.getName();
				// The AUTO sentinel removes the entry, so the cell falls back to the common value
				// and is rendered as not custom.
				if (value == REManager.AUTO) {
					customStyle.removeValue(name);
				} else {
					customStyle.putValue(new StyleValue(name, value, item.isInheritable()));
				}

    			// Repaint so that getCellRenderer re-evaluates the custom flag for the edited row.
    			table.repaint();
    		}
    	});
        TreeUtils.expandAllPaths(table.getTree());
	}
	private StyleTemplateGroup getCustomStyleTemplate() {
		return elements != null && elements.length == 1 ?
				elements[0].getModel().getCustomStyleTemplate() : null;
	}
	private StyleTemplateGroup filter(StyleTemplateGroup root) {
		if (!showAll) {
			// Without "All Properties", the template keeps only the entries that
			// StyleTemplateGroup.filter selects for these elements.
			root = root.filter(elements);
		}
    	if (customValues != null) {
    		root = root.clone();
    		// The group is named after the model's short class name. It holds one item per custom
    		// value, typed by that value's current class, and is inserted as the first child.
    		StyleTemplateGroup group = new StyleTemplateGroup(root, ClassUtils.getShortClassName(elements[0].getModel().getClass()));
    		for (String field : customValues.keySet()) {
    			group.add(new StyleTemplateItem(group, field, customValues.get(field).getClass(), false, null, null));
    		}
    		root.getChildren().add(0, group);
    	}
		return root;
	}

	public MutableStyle getCustomStyle() {
		return customStyle;
	}
	
	public MutableStyle getOriginalCustomStyle() {
		return originalCustomStyle;
	}
	private IStyleElement getElementModel(IViewStyleElement element) {
		return element.getModel();
	}
	/**
	 * A "%" variant gets the Percentage editor. A Color editor receives both the common value and
	 * the custom value; other editors receive the common auto value.
	 */
	private TableCellEditor getCellEditor(int row) {
		StyleTemplateNode node = (StyleTemplateNode)table.getModel().getValueAt(row, 0);
		StyleTemplateItem item = (StyleTemplateItem)node;
		Class type = item.getType();
		if ("%".equals(item.getVariant())) {
			type = Percentage.class;
		}
		if (type == Color.class) {
			return REManager.createEditorByType(type, new Color[] {(Color)getCommonValue(item), (Color)customStyle.get(item.getName())});
		}
		return REManager.createEditorByType(type, getCommonAutoValue(item));
	}
	/**
	 * Unlike getCommonValue, this compares the raw auto values first and applies the default only
	 * when all of them are null. With default 12 and auto values null and 10, it returns 10,
	 * whereas getCommonValue turns null into 12, sees 10 and returns null.
	 */
	private Object getCommonAutoValue(StyleTemplateItem item) {
		Object commonValue = null;
		for (IViewStyleElement e : elements) {
			Object v = ViewStyleElement.getAutoStyleValue(e, item.getName(), null);
			if (commonValue == null) {
				commonValue = v;
			} else if (!commonValue.equals(v)) {
				return null;
			}
		}
		if (commonValue == null) {
			if (item.getDefValue() != null) {
				commonValue = item.getDefValue();
			} else if (item.getType().isEnum()) {
				commonValue = item.getType().getEnumConstants()[0];
			} 
		}
		return commonValue;
	}

	private boolean isCustomValue(String name) { 
		return customValues != null && customValues.containsKey(name);
	}
	
    /**
     * Test entry point that opens the dialog on the title paragraph of a new document, using
     * ".test.xml" for stored options.
     */
    public static void main(String[] args) {
    	MySwingUtils.initLookAndFeel();
    	new OptionsCache(".test.xml");
    	RichView view = new RichView();
    	Document doc = Document.createNew("document");
    	view.setDocument(doc);
    	ElementCustomStyleDialog dlg = new ElementCustomStyleDialog(
    			new IViewStyleElement[] {view.locateView(doc.getRootSection().getTitleParagraph())}
    			);
    	dlg.setVisible(true);
    	System.exit(0);
    }

}
