/*
 * Provides a combo box that reports selection changes to its own SelectionListeners with the old
 * and the new value, can keep the chosen item under an OptionsCache key and restore it by toString
 * match, and can size itself to its widest rendered item. An item listener compares the selection
 * with lastValue, so setSelectedItemExplicit, which sets lastValue first, changes the selection
 * without listeners or a cache write.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.OptionsCache;

/**
 * Сохраняемый между сессиями комбо-бокс
 */
@SuppressWarnings("serial")
public class MyComboBox extends JComboBox {
	public static interface SelectionListener {
		public void selectionChanged(Object oldValue, Object newValue);
	}

	private Dimension prefSize;
	protected boolean preferredSizeByContent;
	protected Object lastValue;// хранится последнее выбранное значение. Нужно для того, чтобы отделить случай, когда
							   // выбранное значение устанавливается изнутри от случая, когда оно выбирается самим
							   // пользователем. В обоих случаях записывается lastValue

	public MyComboBox(){
		super();
		init();
		// The no-argument and Object[] constructors size by content; the List and ComboBoxModel
		// ones leave the flag false and so use the minimum size.
		preferredSizeByContent=true;
	}

	public MyComboBox(boolean preferredSizeByContent,Object[] values) {
		super(values);
		init();
		this.preferredSizeByContent=preferredSizeByContent;
	}

	public MyComboBox(Object[] values) {
		this(true, values);
	}

	public MyComboBox(List<?> values) {
		init();
		setModel(new ListComboModel(values));
	}

	public MyComboBox(ComboBoxModel cm){
		super(cm);
		init();
	}

	private ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void setModel(ComboBoxModel aModel) {
		super.setModel(aModel);
		// Clearing lastValue makes the first selection in a new model reach the listeners even if
		// it equals the old one.
		lastValue=null;
	}

	private void init() {
		setRenderer(new SimpleListCellRenderer());
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Object selected = getSelectedItem();
				// Item events can come in pairs (deselect, then select); comparing with lastValue
				// makes the listeners run once per actual change, and lastValue is set only after
				// firing so they still receive the old value.
				if(!DefaultComparator.equal(lastValue, selected)) {
					fireSelectionChanged(selected);
					lastValue=selected;
				}
			}
		});
	}

	private String key;
	/**
	 * Позволяет установить ключ линковочки, и сохранять в опции значения.
	 * Возвращает this, чтобы было удобно писать
	 * @param key
	 * @return
	 */
	public MyComboBox setCacheKey(String key) {
		this.key=key;

		String value = OptionsCache.get(key);
		if(value==null) return this;

		ComboBoxModel model = getModel();
		// Matching by toString needs the model's items already in place; a stored "Medium" with
		// items Small and Medium selects Medium, which fires the listeners as a normal change.
		for (int i=0; i<model.getSize(); i++) {
			Object v = model.getElementAt(i);
			if(v!=null && v.toString().equals(value)) {
				setSelectedItem(v);
				break;
			}
			}

		return this;
	}

	private void fireSelectionChanged(Object selected) {
		Object v=getSelectedItem();
		// A null selection leaves the stored value unchanged.
		if(key!=null && v!=null) {
			OptionsCache.put(key, v.toString());
		}

		for (SelectionListener listener : listeners) {
			listener.selectionChanged(lastValue, selected);
		}
	}

	@Override
	public void setSelectedItem(Object anObject) {
		super.setSelectedItem(anObject);
	}
	/**
	 * Луый способ задать selected item - как заданный программно, без вызова события.
	 */
	public void setSelectedItemExplicit(Object anObject) {
		lastValue = anObject;
		super.setSelectedItem(anObject);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();

		if (preferredSizeByContent()) {
			// Computed once and then reused; later changes to the model or the renderer do not
			// recompute it.
			if (prefSize == null) {
				// honestly compute preferred size, using cell renderer

				ComboBoxModel model = getModel();
				ListCellRenderer renderer = getRenderer();
				JList list = new JList();

				prefSize = null;
				// Takes the largest width and height over all items' renderer components, drawn
				// into a throwaway JList.
				for(int i = 0; i < model.getSize(); ++i) {
					Component comp = renderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false);

		            Dimension compSize = comp.getPreferredSize();

		            if (prefSize == null) {
		                prefSize = compSize;
		            } else {
		                prefSize = new Dimension(Math.max(prefSize.width, compSize.width), Math.max(prefSize.height, compSize.height));
		            }
				}

		        Insets insets = getInsets();

		        if (prefSize == null) {
		        	// An empty model falls back to the size of a combo box holding a single "A".
		        	prefSize = (new JComboBox(new String[] {"A"})).getPreferredSize(); // а фиг его знает, как еще . . .
		        }

		        // Adds an empty JComboBox's minimum width and the top and bottom insets; a widest
		        // item of 80 and an empty box of 20 give a width of 100.
		        prefSize = new Dimension(
		                     prefSize.width + (new JComboBox()).getMinimumSize().width,
		                     prefSize.height + insets.top + insets.bottom);
			}

			return prefSize;
		}
		else {
			return new Dimension(getMinimumSize().width, getMinimumSize().height);
		}
	}

	/** let resize up to preferred size.
	 */
	public Dimension getMaximumSize() {
		// Matching the preferred size keeps layouts from growing the box beyond it.
		return new Dimension(getPreferredSize().width, getPreferredSize().height);
	}

	protected boolean preferredSizeByContent() {
		return preferredSizeByContent;
	}

	public MyComboBox setPreferredSizeByContent(boolean preferredSizeByContent) {
		this.preferredSizeByContent = preferredSizeByContent;
		return this;
	}
}
