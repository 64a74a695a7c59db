/*
 * Describes the styling side of a view element: style values are looked up by name within a
 * measure context, and each element has a style parent and can report whether a named style is
 * inheritable. A per-element MutableStyle can be set alongside a shared Style. It also supplies
 * the font, tooltip, context menu, printability and visibility used when drawing, plus click
 * handling.
 */
package org.jallerex.richDoc.view;

import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.geom.geom2d.Point;

public interface IViewStyleElement
{
    IStyleElement getModel();

    IViewStyleElement getStyleParent();

    boolean hasStyleValue(String name);

    boolean isStyleInheritable(String name);

    Object getStyleValue(String name, IMeasureContext context);

    Font getFont(IMeasureContext context);

    Float getAccumulatedFloatStyleValue(String name, IMeasureContext context);

    void setCustomStyle(MutableStyle style);

    MutableStyle getCustomStyle();

    String getTooltipText();

    boolean isPrintable(IMeasureContext context);

    JComponent[] getContextMenu(ActionContext context, MouseEvent me);

    Style getSharedStyle();

    void updateStyle(IStyles styles, DrawContext drawContext);

    void setStyleParent(IViewStyleElement style);

    boolean processMouseClick(Point relLocation, MouseEvent event, ActionContext context);

    boolean isVisible(IMeasureContext context);

}
