/*
 * Mutable holder that groups a Swing JComponent with an int index and two flags, selection and
 * focus. The constructor sets all four values, and each has its own setter with no checks. The
 * focus flag's getter is named isHasFocus.
 */
package org.jallerex.utils.lang;

import javax.swing.JComponent;

public class RendererContext {
	private JComponent component;
	private int index;
	private boolean isSelected;
	private boolean hasFocus;

	public RendererContext(JComponent component, int index, boolean isSelected, boolean hasFocus) {
		this.component = component;
		this.index = index;
		this.isSelected = isSelected;
		this.hasFocus = hasFocus;
	}

	public JComponent getComponent() {
		return component;
	}

	public void setComponent(JComponent component) {
		this.component = component;
	}

	public boolean isHasFocus() {
		return hasFocus;
	}

	public void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
