package org.jallerex.utils.misc.textEditor;

import java.awt.Color;
import java.util.EnumSet;

/**
 * Styling of a text run: one color plus style flags.
 */
public interface Attribute {

	public abstract Color getColor();

	public abstract EnumSet<AttributeFlag> getFlags();

}
