/*
 * Lists the four outlines a drawing box can take; each constant loads an icon from a resource
 * named after it plus ".png" and looks up a localized title by its name.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum DrawingBoxShape implements IconProvider, TitleProvider {
	box, 
	rounded, 
	ellipse, 
	diamond;

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(toString() + ".png", getClass());
	}

	@Override
	public String getTitle(Locale locale) {
		return MyLocalizable.s(getClass(), locale, toString());
	}
}
