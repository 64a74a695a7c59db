/*
 * Contract for supplying a cell value interactively and converting values to and from text.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.Component;

public interface UserValueProvider {
	public Object provideValue(Component comp, Object  property);
	public String valueOf(Object value);
	public Object valueFromString(String value);
}
