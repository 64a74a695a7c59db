/*
 * Wraps another ButtonModel and forwards every call to it, except that isEnabled also requires
 * MySwingUtils.isHierarchyEnabled to hold for the owning component. Listeners and state are all
 * kept in the inner model, so its events and stored values are those of the wrapped model.
 */
package org.jallerex.utils.swing;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeListener;

public class MyButtonModel implements ButtonModel {

	private ButtonModel inner;
	private AbstractButton component;

	public MyButtonModel(ButtonModel inner,AbstractButton component) {
		this.inner = inner;
		this.component = component;
	}

	public void addActionListener(ActionListener l) {
		inner.addActionListener(l);
	}

	public void addChangeListener(ChangeListener l) {
		inner.addChangeListener(l);
	}

	public void addItemListener(ItemListener l) {
		inner.addItemListener(l);
	}

	public String getActionCommand() {
		return inner.getActionCommand();
	}

	public int getMnemonic() {
		return inner.getMnemonic();
	}

	public Object[] getSelectedObjects() {
		return inner.getSelectedObjects();
	}

	public boolean isArmed() {
		return inner.isArmed();
	}

	public boolean isEnabled() {
		// setEnabled only changes the inner flag, so after setEnabled(true) this can still return
		// false whenever the hierarchy check returns false.
		return inner.isEnabled() && MySwingUtils.isHierarchyEnabled(component);
	}

	public boolean isPressed() {
		return inner.isPressed();
	}

	public boolean isRollover() {
		return inner.isRollover();
	}

	public boolean isSelected() {
		return inner.isSelected();
	}

	public void removeActionListener(ActionListener l) {
		inner.removeActionListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		inner.removeChangeListener(l);
	}

	public void removeItemListener(ItemListener l) {
		inner.removeItemListener(l);
	}

	public void setActionCommand(String command) {
		inner.setActionCommand(command);
	}

	public void setArmed(boolean b) {
		inner.setArmed(b);
	}

	public void setEnabled(boolean b) {
		// Writes only the inner flag; the hierarchy part of isEnabled cannot be set from here.
		inner.setEnabled(b);
	}

	public void setGroup(ButtonGroup group) {
		inner.setGroup(group);
	}

	public void setMnemonic(int key) {
		inner.setMnemonic(key);
	}

	public void setPressed(boolean b) {
		inner.setPressed(b);
	}

	public void setRollover(boolean b) {
		inner.setRollover(b);
	}

	public void setSelected(boolean b) {
		inner.setSelected(b);
	}
}
