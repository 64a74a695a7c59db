package org.jallerex.utils.swing;

import org.jallerex.utils.icons.IconArrow;

/**
 * Triangular arrow icon pointing the given way.
 */
public class ArrowIcon extends IconArrow {
	public enum Type {
		LEFT, RIGHT
	}

	private Type type;

	public ArrowIcon(Type type) {
		this.type = type;
	}

	@Override
	protected double getAngle() {
		// IconArrow points left at angle 0.
		return type == Type.LEFT ? 0.0 : Math.PI;
	}
}
