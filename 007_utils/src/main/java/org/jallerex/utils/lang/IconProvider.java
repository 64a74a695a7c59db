/*
 * Supplies a Swing icon for the implementing object.
 */
package org.jallerex.utils.lang;

import javax.swing.Icon;

public interface IconProvider
{
    public Icon getIcon();
}
