/*
 * Stacks components in a GridBagLayout using constraints from a shared GBContext, with a padding
 * gap below each one. A trailing glue with vertical weight 1 takes the spare height, which keeps
 * the components at the top.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class TopPanel extends JPanel
{
	private GBContext c;
	private int pad = 5;
	private int fill = GridBagConstraints.BOTH;

	public TopPanel(final Component... components)
	{
		super(new GridBagLayout());
		setComponents(components);
	}

	/**
	 * Rebuilds the context, so the new padding applies only to components added afterwards.
	 */
	public TopPanel setPad(final int pad)
	{
		this.pad = pad;
		updateContext();
		return this;
	}

	public TopPanel setFill(final int fill)
	{
		this.fill = fill;
		updateContext();
		return this;
	}

	public void setComponents(final Component... components)
	{
		updateContext();
		for(final Component comp : components)
			add(comp, c.next());

		// Zero insets, so the glue adds no padding of its own.
		add(Box.createGlue(), c.weighty(1).insets(0, 0, 0, 0).next());
	}

	private void updateContext()
	{
		c = new GBContext(1)
			.setFill(fill)
			.setWeightX(1)
			.setInsets(new Insets(0, 0, pad, 0))
			;
	}

	// inserts before the trailing glue
	@Override
	public Component add(final Component comp)
	{
		add(comp, c.next(), getComponentCount() - 1);
		return comp;
	}
	
	public TopPanel setBrdr(final Border border)
	{
		super.setBorder(border);
		return this;
	}
}
