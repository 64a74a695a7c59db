/*
 * Contract for each node of the rich-document view tree: it knows its compound parent and model,
 * is sized by measure, placed by setLocation and painted by draw at a given point. The same
 * element answers hit tests for carets and child elements, applies a selection mode between two
 * carets, and handles keys, clicks, hover, drags and toolbar requests through an ActionContext or
 * DrawContext. The invalidate methods discard cached layout, style or content so the element can
 * be measured again.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JToolBar;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public interface IViewElement extends IViewStyleElement
{
    /**
     * The selection colours reuse magenta's RGB and differ only in alpha: 64 of 255 gives roughly
     * a quarter opacity, 16 about one sixteenth.
     */
    Color SELECTED_COLOR = Color.MAGENTA;
    Color SELECTED_COLOR_TRANSPARENT =
        new Color(SELECTED_COLOR.getRed(), SELECTED_COLOR.getGreen(), SELECTED_COLOR.getBlue(), 64);
    Color SELECTED_COLOR_VERY_TRANSPARENT =
        new Color(SELECTED_COLOR.getRed(), SELECTED_COLOR.getGreen(), SELECTED_COLOR.getBlue(), 16);

    ICompoundViewElement getParent();

    void draw(Point location, DrawContext context);

    /**
     * Two measuring overloads: one bounded by a maximum width, one with no width limit given.
     */
    Size measure(double maxWidth, IMeasureContext context);

    Size measure(IMeasureContext context);

    Point getLocation();

    IContentElement getModel();

    double maxWidth(IMeasureContext context);

    void setLocation(Point converted);

    SelectionMode getSelectionMode();

    void setSelectionMode(Caret start, Caret end, SelectionMode mode);

    Size getSize();

    void setSize(Size size);

    void invalidateLayout();

    Selection processKeyStroke(Caret currentPosition, KeyStroke keyStroke, ActionContext context);

    boolean childrenAreFullWidth();

    CaretResult findCaret(Point relLocation, IMeasureContext context);

    IViewElement findElementAtLocation(Point relLocation, IMeasureContext context);

    void invalidateStyleCache(IStyles styles);

    void deleteSelection(Caret start, Caret end, IMeasureContext context);

    void setParent(ICompoundViewElement base);

    /**
     * Redeclared from IViewStyleElement so that click handling is part of this contract as well.
     */
    @Override
    boolean processMouseClick(Point relLocation, MouseEvent event, ActionContext context);

    Object processMouseHover(Point relLocation, MouseEvent event, ActionContext context);

    /**
     * The drop info passed here is the same object given to finishMouseDrag when the drag ends.
     */
    void processMouseDrag(Point startPosition, Point endPosition, DrawContext context, Object dropInfo,
        boolean isMouseInside, boolean dropAsPartOfTheFlow);

    void finishMouseDrag(Point startPosition, Point endPosition, DrawContext context, Object dropInfo);

    boolean dragImmediately(MouseEvent event);

    boolean isRectangular();

    boolean hasToolbar();

    JToolBar[] getToolbars(ActionContext context, JToolBar[] destination);

    void processMouseExited(ActionContext context);

    boolean canSpanPages(IMeasureContext context);

    void invalidateContent(IMeasureContext context, boolean invalidateAll);

    boolean vetoPopupMenu(IMeasureContext context);
}
