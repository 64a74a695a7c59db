/*
 * Defines a Section that is drawn by UserStylesSectionView and carries a fullWidth flag fixed at
 * construction. The one-argument constructor defaults that flag to false. The font, background and
 * foreground getters all return null here.
 */
package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Font;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.richDoc.view.UserStylesSectionView;

public class UserStylesSection extends Section
{
	private boolean fullWidth;
	
	public UserStylesSection(String tagName)
	{
		this(tagName, false);
	}
	
	public UserStylesSection(String tagName, boolean fullWidth)
	{
		super(tagName);
		this.fullWidth = fullWidth;
	}

	@Override
	public SectionView createView(ICompoundViewElement parent, IStyles styles)
	{
		return new UserStylesSectionView(this, parent, styles);
	}

	public Font getSectionFont()
	{
		return null;
	}
	
	public Color getBackground()
	{
		return null;
	}
	
	public Color getForeground()
	{
		return null;
	}
	
	public boolean isFullWidth()
	{
		return fullWidth;
	}
}
