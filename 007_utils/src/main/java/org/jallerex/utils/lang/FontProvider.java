/*
 * Supplies an AWT font for the implementing object.
 */
package org.jallerex.utils.lang;

import java.awt.Font;

public interface FontProvider
{
    public Font getFont();
}
