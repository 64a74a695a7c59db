/*
 * Three line-join kinds, each giving an icon loaded from a PNG named after the constant, such as
 * "round.png".
 */
package org.jallerex.richDoc.style.join;

import javax.swing.Icon;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;

public enum LineJoin implements IconProvider {
	miter,
	round,
	bevel;

	public Icon getIcon() {
		return ResourceManager.getIcon(toString() + ".png", getClass());
	}
}
