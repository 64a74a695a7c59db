/*
 * Narrow spinner for toolbars. Its flag is set only during setValueNoNotify, so change listeners
 * can call isSettingValue to tell whether a value came from code.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

public class ToolbarSpinner extends JSpinner
{
	private boolean settingValue;

	public ToolbarSpinner(final SpinnerModel model)
	{
		super(model);
		setMaximumSize(new Dimension(50,20));
	}
	
	public void setValueNoNotify(final Object value)
	{
		settingValue = true;
		super.setValue(value);
		settingValue = false;
	}
	
	public boolean isSettingValue()
	{
		return settingValue;
	}
}
