package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

/**
 * Routing kinds for a Link; fromString maps null or an unknown name to straight, and the icon and
 * localized title are looked up by the constant's name.
 */
public enum LinkType implements IconProvider, TitleProvider {
	straight,bezier,corner,rectangular;

	public static LinkType fromString(final String s) {
		if(s == null)
			return straight;
		try {
			return valueOf(s);
		} catch(IllegalArgumentException e) {
			return straight;
		}
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(toString()+".png", getClass());
	}
	@Override
	public String getTitle(final Locale locale) {
		return MyLocalizable.s(getClass(), locale, toString());
	}
}
