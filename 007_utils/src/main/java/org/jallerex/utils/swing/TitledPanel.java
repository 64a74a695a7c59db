/*
 * Wraps an optional component in a border-layout panel with a titled border; the one-argument form
 * leaves the center empty for later adds.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class TitledPanel extends JPanel
{
	public TitledPanel(final String title, final Component inner)
	{
		super(new BorderLayout());
		setBorder(new TitledBorder(title));
		
		if(inner != null)
			add(inner, BorderLayout.CENTER);
	}
	
	public TitledPanel(final String title)
	{
		this(title, null);
	}
}
