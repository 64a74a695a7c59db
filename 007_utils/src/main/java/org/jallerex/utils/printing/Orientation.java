/*
 * Four page orientations, each giving a localized title keyed by its constant name and an icon
 * loaded from "<name>.png" beside the class.
 */
package org.jallerex.utils.printing;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum Orientation implements TitleProvider, IconProvider {
	landscape, portrait, reversedLandscape, reversedPortrait;

	@Override
	public String getTitle(Locale locale) {
		return MyLocalizable.s(getClass(), locale, toString());
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(this + ".png", getClass());
	}
}
