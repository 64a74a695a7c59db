/*
 * Declaration order matters, because the icons and ErrorManager's worst-severity ranking go by
 * ordinal.
 */
package org.jallerex.utils.gui.error;

import javax.swing.Icon;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;

public enum Severity implements IconProvider {
	NONE, INFO, WARNING, ERROR;

	public static Severity fromString(String fieldName) {
		// Case-insensitive; null gives NONE, and an unknown name makes valueOf throw.
		return fieldName != null ? Severity.valueOf(fieldName.toUpperCase()) : NONE;
	}

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(toString().toLowerCase() + ".png", getClass());
	}
}
