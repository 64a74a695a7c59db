/*
 * Stores one color and one flag set, and NULL is a shared black attribute with no flags.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;

public class BasicAttribute implements Attribute {

	public static final EnumSet<AttributeFlag> NONE = EnumSet.noneOf(AttributeFlag.class);
	public static final BasicAttribute NULL = new BasicAttribute(Color.BLACK);
	private Color color;
	/**
	 * Instances built without flags all share the one empty NONE set.
	 */
	EnumSet<AttributeFlag> flags = NONE;

	public BasicAttribute(Color color) {
		this.color = color;
	}

	public BasicAttribute(Color color, AttributeFlag... af) {
		this.color = color;
		// EnumSet.copyOf rejects an empty list, so this constructor needs at least one flag.
		this.flags = EnumSet.copyOf(Arrays.asList(af));
	}


	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public EnumSet<AttributeFlag> getFlags() {
		return flags;
	}
}
