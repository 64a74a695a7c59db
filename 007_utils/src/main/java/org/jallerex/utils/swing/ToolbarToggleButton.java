/*
 * Toggle-button counterpart of the icon-only toolbar button. The text the action supplies is
 * cleared after each configuration, and reconfigure applies the action again. Before the disabled
 * icon is derived, a LazyIcon is replaced by the icon it wraps.
 */
package org.jallerex.utils.swing;

import java.awt.AWTEvent;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import org.jallerex.utils.lang.LazyIcon;

public class ToolbarToggleButton extends JToggleButton implements IReconfigurable
{
	public ToolbarToggleButton(final Action action)
	{
		super(action);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		setMargin(new Insets(0,0,0,0));
	}

	@Override
	protected void processMouseMotionEvent(final MouseEvent e)
	{
		super.processMouseMotionEvent(e);
	}
	
	@Override
	public String getToolTipText()
	{
		return super.getToolTipText();
	}
	
	public ToolbarToggleButton(final Action action, final boolean selected)
	{
		super(action);
		setSelected(selected);
	}
	

	@Override
	protected void configurePropertiesFromAction(final Action a)
	{
		super.configurePropertiesFromAction(a);
		setText(null);
	}

	@Override
	public Icon getDisabledIcon()
	{
		// The parent derives the disabled icon from getIcon, so the real icon must be in place
		// first.
		if(getIcon() instanceof LazyIcon)
			setIcon(((LazyIcon) getIcon()).getIcon());
		return super.getDisabledIcon();
	}

	@Override
	public void reconfigure()
	{
		configurePropertiesFromAction(getAction());
	}
}
