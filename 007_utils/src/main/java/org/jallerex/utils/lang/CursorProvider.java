/*
 * Supplies an AWT cursor to show for the implementing object.
 */
package org.jallerex.utils.lang;

import java.awt.Cursor;

public interface CursorProvider
{
    public Cursor getCursor();
}
