/*
 * Each constant names an arrow-head style and supplies a localized title plus icons loaded through
 * ResourceManager from a PNG named after the constant. A context-aware variant can pick a second
 * "Rev" image.
 */
package org.jallerex.utils.awt;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ContextIconProvider;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public enum ArrowStyle implements IconProvider, ContextIconProvider, TitleProvider {
	none, full, closed, open, circle, round, centeredRound;

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(toString() + ".png", getClass());
	}

	@Override
	public String getTitle(Locale locale) {
		return MyLocalizable.s(getClass(), locale, toString());
	}

	@Override
	public Icon getIcon(Object context) {
		// Any context that is not a Boolean, including null, yields no icon. True adds "Rev"
		// before ".png", e.g. "open" loads "openRev.png", while false loads "open.png".
		if (context instanceof Boolean) {
			boolean reverse = (Boolean) context;
			return ResourceManager.getIcon(this.toString() + (reverse ? "Rev" : "") + ".png", getClass());
		}
		return null;
	}

	public boolean isCircular() {
		return this == round || this == circle || this == centeredRound;
	}
}
