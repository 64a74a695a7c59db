/*
 * Supplies an icon chosen according to a caller-given context object.
 */
package org.jallerex.utils.lang;

import javax.swing.Icon;

public interface ContextIconProvider
{
    public Icon getIcon(Object context);
}
