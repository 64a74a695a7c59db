/*
 * Lists two fill winding rules; each loads its icon from a png named after the constant, such as
 * evenOdd.png.
 */
package org.jallerex.richDoc.drawing.model;

import javax.swing.Icon;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;

public enum WindingRule implements IconProvider
{
    evenOdd, nonzero, 
    ;

    public Icon getIcon()
    {
        return ResourceManager.getIcon(toString()+".png", getClass());
    }

}
