/*
 * Provides a check box whose selected state can persist through OptionsCache under a class and a
 * key. The cache-backed constructors select it when the stored value is "true", and disposed()
 * writes the current state back. The other constructors leave clazz null, so nothing is saved for
 * them.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.OptionsCache;

/**
 * У этого чекбокса есть особенности - например сохраняемость состояния
 */
public class MyCheckBox extends JCheckBox implements DisposeListener {
	private Class clazz;
	private String key;
	public MyCheckBox() {
		super();
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public MyCheckBox(String key,final Class clazz,Locale locale) {
		super(MyLocalizable.s(clazz,locale,key));
		// A missing value, or any stored value other than "true", leaves it unselected.
		setSelected("true".equals(OptionsCache.get(clazz, key)));

		this.clazz=clazz;
		this.key=key;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public MyCheckBox(String key,final Class clazz,String text) {
		super(text);
		setSelected("true".equals(OptionsCache.get(clazz, key)));

		this.clazz=clazz;
		this.key=key;
		setOpaque(false);
	}

	public MyCheckBox(String label,JToggleButton.ToggleButtonModel model) {
		super(label);
		setModel(model);
	}

	public MyCheckBox(String label) {
		super(label);
	}

	public MyCheckBox(Class clazz, String label) {
		// The label serves as both the cache key and the shown text.
		this(label, clazz, label);
	}

	/**
	 * Saves "true" or "false" for the constructors to read back. It saves only when a cache-backed
	 * constructor set clazz.
	 */
	public void disposed() {
		if(clazz!=null)
			OptionsCache.put(clazz, key, String.valueOf(isSelected()));
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public MyCheckBox setMnemonicKey(int key) {
		super.setMnemonic(key);
		return this;
	}

	public MyCheckBox setPrefSize(Dimension dimension) {
		super.setPreferredSize(dimension);
		return this;
	}

}
