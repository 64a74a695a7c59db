/*
 * Lays out and paints the child element views of a drawing in a logical coordinate space scaled by
 * the font size, and turns mouse clicks, hovers and drags into selection, manipulation-point
 * edits, moves, copies, interactive transforms and drawing-tool input. measure must run before
 * draw and the mouse handlers, because it sets topLeft and insets, which every pixel-to-logical
 * conversion uses: logical = (pixel + topLeft * scale - insets.topLeft) / scale. Drag state builds
 * up across processMouseDrag calls and is cleared by finishMouseDrag, which also records an undo
 * entry for plain moves. Nested action, menu and toolbar controllers install drawing tools that
 * create new elements, and smart shapes are enumerated on a background thread.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.ComplexDrawingTransform;
import org.jallerex.richDoc.drawing.model.CustomBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingBoxShape;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.DrawingTransform;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.InteractiveRotation;
import org.jallerex.richDoc.drawing.model.InteractiveTouch;
import org.jallerex.richDoc.drawing.model.InteractiveTransform;
import org.jallerex.richDoc.drawing.model.InteractiveTranslation;
import org.jallerex.richDoc.drawing.model.LinearDimension;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.drawing.model.LinkType;
import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.model.SwfButton;
import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.gui.wizScanner.ScannerWizard;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ActionControllerBase;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.awt.Cursors;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.bundle.Bundle;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.DirectoriesInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.CursorProvider;
import org.jallerex.utils.lang.NiceNumber;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.swing.TableUtils;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.windowsWia.WiaDevice;
import org.jallerex.windowsWia.WindowsWiaInterface;

/**
 * View for the drawing content element.
 *
 * @see Drawing
 *
 */
public class DrawingView extends CompoundViewElement<IDrawingElementView> {

    /**
     * Colour of the outline drawn around the drawing's bounds while it is being edited or has no
     * children.
     */
    private static final Color GRID_COLOR = new Color(224, 224, 224);
    private static final int GRID_TEXT_SIZE = 10;
    /**
     * Logical coordinate of the upper-left corner of the children's bounding rectangle, set by
     * measure; the pixel mappings in draw and the mouse handlers subtract it (scaled) so that this
     * corner lands at the inset corner.
     */
    private Point topLeft;
    /**
     * Logical displacement already applied during the current object drag; null between drags, so
     * the first dragObjects call of a drag starts from zero, and finishMouseDrag nulls it again.
     */
    private Point lastDrag;

    public Point getTopLeft() {
        return topLeft;
    }

    /**
     * Smallest grid spacing in pixels that drawGrid aims for; it is divided by the
     * pixels-per-user-unit factor before being rounded to a nice step.
     */
    private static final double MIN_GRID_SIZE = 25;
    /**
     * Logical margin added around the drawing while editing; findSnapPoint also uses it as a pixel
     * radius by dividing it by the scale.
     */
    private static final double EDIT_MARGIN = 4;
    /**
     * Rubber-band rectangle in pixels, relative to this view's top-left corner; non-null only
     * while a drag starts on empty space, and consumed by finishMouseDrag.
     */
    private Rectangle selectionBox;
    /**
     * True once a drag step has moved objects or a manipulation point; finishMouseDrag uses it to
     * fire the change and record undo, then clears it.
     */
    private boolean objectsDragged;
    /**
     * True after a control-drag has cloned the selection, so later drag steps move the clones
     * instead of cloning again.
     */
    private boolean objectsCopied;
    /**
     * Snap point currently under the pointer or dragged item; draw marks it with blue circles and
     * it is passed on to tools and manipulation points.
     */
    private SnapPoint activeSnapPoint;
    /**
     * Style margin insets captured by measure; pixel-to-logical conversions subtract their
     * top-left corner, and the measured size includes their total size.
     */
    private Insets insets;
    /**
     * Set by calculateBoundingRectangle when no child has bounds, so draw shows the frame and grid
     * even outside editing.
     */
    private boolean empty;
    /**
     * Raised by updateToolToolbar and consumed in getToolbars, so the tool only refills its
     * toolbar after the tool or its prototype changes.
     */
    private BooleanGauge toolbarNeedsUpdate = new BooleanGauge();
    /**
     * Interactive transform grabbed by a click in read-only mode; while set, drags feed it instead
     * of doing editing, and finishMouseDrag clears it.
     */
    private InteractiveTransform interactiveTransform;
    /**
     * Logical click point mapped into the interactive transform's own frame; stays fixed as the
     * start point for the whole drag.
     */
    private Point logPointTransformed;
    /**
     * Previous drag point in the interactive transform's frame, updated after each apply so the
     * transform can work with the increment between steps.
     */
    private Point prevLogPointTransformed;
    /**
     * Value the interactive transform had at the click, passed unchanged to every apply of the
     * same drag.
     */
    private double iValue;
    /**
     * Width in pixels of the fading strips painted outside each edge in editing mode;
     * getAbsoluteBounds adds it when asked for edited bounds.
     */
    private static final int GRADIENT_MARGIN = 16;

    /**
     * The content element is cast to Drawing, so any other model type fails here with a
     * ClassCastException.
     */
    public DrawingView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
        super((Drawing) contentElement, parent, styles);
    }

    /**
     * While this drawing or anything inside it is selected, this pass paints nothing; otherwise it
     * paints without the editing margin.
     */
    @Override
    public void draw(Point location, DrawContext context) {
        if (isBeingEditted(context)) {
            return;
        }
        draw(location, context, false);
    }

    /**
     * Paints frame and grid when editing or empty, then the visible children, then manipulation
     * points, cursor highlight, rubber band and snap marker on top. Children are drawn at origin =
     * bounds.topLeft - topLeft * scale + insets.topLeft; for example bounds at (100,50), topLeft
     * (-2,1), scale 10 and insets (5,5) give origin (125,45), where logical (0,0) lands.
     */
    public void draw(Point location, DrawContext context, boolean edittingMode) {
        if (isHidden(context)) {
            return;
        }
        double scale = getScale();
        Rectangle bounds = getBounds();
        // Missing or zero-area bounds mean the view was not laid out or has no extent, so nothing
        // is drawn.
        if (bounds == null || bounds.getArea() == 0) {
            return;
        }
        bounds = bounds.offset(location);
        double editMarginPx = 0;
        // Editing mode grows the bounds by EDIT_MARGIN logical units on each side and paints the
        // tinted background with its fading border before anything else.
        if (edittingMode) {
            editMarginPx = scale * EDIT_MARGIN;
            bounds = bounds.inflate(editMarginPx, editMarginPx);
            paintEditBackground(location, context, bounds, editMarginPx);
        }
        boolean beingEditted = isBeingEditted(context);
        if (beingEditted || empty) {
            context.getGraphics().setColor(GRID_COLOR);
            context.getGraphics().draw(bounds.toAwt());
            drawGrid(bounds, context, beingEditted);
        }
        context.getGraphics().setColor(Color.BLACK);
        IDrawingElementView selectedChild = getSelectedChild(context);
        Point topLeft = this.topLeft;
        // Moving topLeft back by the margin shifts every child inward by the same margin the
        // bounds were grown by, so children keep their place inside the frame.
        if (edittingMode) {
            topLeft = topLeft.minus(EDIT_MARGIN, EDIT_MARGIN);
        }
        Point origin = bounds.getTopLeft().minus(topLeft.scale(scale)).plus(insets.getTopLeft());

        // Fractional font metrics are switched on only for the children and restored afterwards,
        // so the rest of the document keeps its own text rendering.
        Object oldMet = context.getGraphics().getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        if (getStyleValue("accurateText", context, false)) {
            context.getGraphics().setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        }
        for (IDrawingElementView element : children) {
            // Flash-style button views are left out of printed output.
            if (context.isPrinting() && element instanceof SwfButtonView) {
                continue;
            }
            // Only an explicit false for the "visible" style hides an element; a missing value
            // leaves it drawn.
            if (Boolean.FALSE.equals(element.getStyleValue("visible", context))) {
                continue;
            }
            element.draw(origin, context);
        }
        context.getGraphics().setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldMet);
        // Manipulation points of the selected child are drawn after all children so they are never
        // covered.
        if (selectedChild != null) {
            drawManipulationPoints(origin, context, scale, selectedChild.getManipulationPoints());
        }
        if (cursor != null) {
            // The cursor element's logical bounds go through the same scale and origin mapping as
            // the children.
            drawCursorBounds(context, cursor.getShapeBounds(false, context).scale(scale).offset(origin));
        }
        if (this.selectionBox != null) {
            // The rubber band is stored relative to this view, so it only needs this view's
            // absolute top-left added.
            drawCursorBounds(context, selectionBox.offset(getAbsoluteBounds().getTopLeft()));
        }
        if (activeSnapPoint != null) {
            // Same logical-to-pixel mapping as the origin above, applied to the snap point; the
            // filled inner circle has radius 5 pixels and the outer ring 10.
            Point point = activeSnapPoint.getPosition().minus(topLeft).scale(scale).plus(bounds.getTopLeft()).plus(insets.getTopLeft());
            context.getGraphics().setColor(new Color(0, 0, 255, 128));
            context.getGraphics().fill(new Circle(point, 5).toAwt());
            context.getGraphics().setColor(new Color(0, 0, 255));
            context.getGraphics().draw(new Circle(point, 5).toAwt());
            context.getGraphics().draw(new Circle(point, 10).toAwt());
        }
    }

    /**
     * Fills the bounds with the back colour (mixed with pink when this drawing is the selected
     * element) made transparent through a factor of 0.0625, then paints four GRADIENT_MARGIN-wide
     * strips outside the edges. Each strip runs a gradient between t and c with c on the side
     * touching the fill, so the tint fades outward; the previous paint is restored at the end.
     */
    private void paintEditBackground(Point location, DrawContext context, Rectangle bounds, double editMarginPx) {
        location = location.minus(editMarginPx, editMarginPx);
        Paint oldP = context.getGraphics().getPaint();
        Color c = context.isSelectedElement(this) ?
                ColorManager.transparent(ColorManager.mixColors(getBackColor(context), new Color(255, 224, 255)), 0.0625) :
                ColorManager.transparent(getBackColor(context), 0.0625);
        Color t = ColorManager.transparent(c, 1.0);
        context.getGraphics().setColor(c);
        java.awt.Rectangle awtBounds = bounds.toAwtRound();
        context.getGraphics().fill(awtBounds);
        Rectangle leftStrip = new Rectangle(awtBounds.x - GRADIENT_MARGIN, awtBounds.y, GRADIENT_MARGIN, awtBounds.height);
        context.getGraphics().setPaint(leftStrip.createHorizontalGradientPaint(t, c));
        context.getGraphics().fill(leftStrip.toAwtRound());
        Rectangle rightStrip = new Rectangle(awtBounds.x + awtBounds.width, awtBounds.y, GRADIENT_MARGIN, awtBounds.height);
        context.getGraphics().setPaint(rightStrip.createHorizontalGradientPaint(c, t));
        context.getGraphics().fill(rightStrip.toAwtRound());
        Rectangle topStrip = new Rectangle(awtBounds.x, awtBounds.y - GRADIENT_MARGIN, awtBounds.width, GRADIENT_MARGIN);
        context.getGraphics().setPaint(topStrip.createVerticalGradientPaint(t, c));
        context.getGraphics().fill(topStrip.toAwtRound());
        Rectangle bottomStrip = new Rectangle(awtBounds.x, awtBounds.y + awtBounds.height, awtBounds.width, GRADIENT_MARGIN);
        context.getGraphics().setPaint(bottomStrip.createVerticalGradientPaint(c, t));
        context.getGraphics().fill(bottomStrip.toAwtRound());
        context.getGraphics().setPaint(oldP);
    }

    /**
     * Returns the selected element only when it is an IDrawingElementView other than this view
     * whose DrawingView ancestor, as found by getAncestorOfType, is this view; in every other
     * case, including no rich view, the result is null.
     */
    private IDrawingElementView getSelectedChild(IMeasureContext context) {
        if (context.getRichView() == null) {
            return null;
        }
        IViewElement selected = context.getRichView().getSelectedElement();
        IDrawingElementView selectedChild = null;
        if (selected != this && ViewElement.getAncestorOfType(selected, DrawingView.class) == this) {
            if (selected instanceof IDrawingElementView) {
                selectedChild = (IDrawingElementView) selected;
            }
        }
        return selectedChild;
    }

    /**
     * Each point draws itself, and selected points also draw their selection mark; a null array
     * draws nothing.
     */
    private static void drawManipulationPoints(Point location, DrawContext context, double scale, IManipulationPoint[] points) {
        if (points != null) {
            for (IManipulationPoint p : points) {
                p.draw(location, context, scale);
                if (p.isSelected()) {
                    p.drawSelection(location, context, scale);
                }
            }
        }
    }

    /**
     * Adds the rich view's insets to the rectangle, then fills it in translucent blue and outlines
     * it in solid blue.
     */
    private void drawCursorBounds(DrawContext context, Rectangle rect) {
        rect = rect.offset(new Insets(context.getRichView().getInsets()).getTopLeft());
        context.getGraphics().setColor(new Color(0, 0, 255, 64));
        context.getGraphics().fill(rect.toAwt());
        context.getGraphics().setColor(Color.BLUE);
        context.getGraphics().draw(rect.toAwt());
    }

    /**
     * The font size serves as the number of pixels per logical unit, so with a font size of 12 a
     * shape one unit wide is 12 pixels wide.
     */
    public double getScale() {
        return getFontSize(null);
    }

    /**
     * Turns the pixel bounds back into user coordinates and draws labelled vertical and horizontal
     * grid lines at a nice step, clipped to the bounds. The grid colours are mixed from the
     * background and black or white, depending on background brightness, so lines stay visible on
     * dark and light backgrounds.
     */
    private void drawGrid(Rectangle bounds, DrawContext context, boolean editingMode) {
        double scale = getFontSize(context);
        float userScale = getUserScale(context);
        // Pixels per user unit: the font-size scale times the userScale style.
        double gridScale = scale * userScale;
        boolean flip = isUserFlipY(context);
        Vector editVector = editingMode ? new Vector(EDIT_MARGIN, EDIT_MARGIN) : Vector.ZERO;
        // Inverse of the draw mapping: move to the view's own origin, drop the insets, divide by
        // scale, add topLeft and remove the editing margin. With bounds at (100,50), insets (5,5),
        // scale 10 and topLeft (-2,1), pixel (105,55) becomes logical (-2,1).
        Rectangle logicalBounds = bounds.move(bounds.getTopLeft().neg()).move(insets.getTopLeft().neg()).scale(1 / scale).move(topLeft).move(editVector.neg());
        Rectangle userLogicalBounds = logicalBounds.scale(1f / userScale, 1f / userScale);
        // MIN_GRID_SIZE divided by gridScale is the spacing in user units that would be 25 pixels
        // on screen; NiceNumber turns it into a round grid step.
        double gridSize = NiceNumber.getLowestNiceNumberBase(MIN_GRID_SIZE / gridScale);
        Font oldFont = context.getGraphics().getFont();
        context.getGraphics().setFont(new Font("Arial Narrow", Font.PLAIN, GRID_TEXT_SIZE));
        Shape oldClip = context.getGraphics().getClip();
        Rectangle gridBounds = bounds;
        context.getGraphics().clip(gridBounds.toAwt());
        // X
        NiceNumber fromX =
                NiceNumber.getUpperNiceNumber(userLogicalBounds.getLeft(), gridSize);
        // The loops stop when they reach toX, which excludes it, so next() is taken after the last
        // multiple at or below the right edge to keep that multiple drawn; the same holds for toY
        // below.
        NiceNumber toX =
                NiceNumber.getLowerNiceNumber(userLogicalBounds.getRight(), gridSize).next();
        // Y
        NiceNumber fromY =
                NiceNumber.getUpperNiceNumber(userLogicalBounds.getTop(), gridSize);
        NiceNumber toY =
                NiceNumber.getLowerNiceNumber(userLogicalBounds.getBottom(), gridSize).next();
        float br = ColorManager.getBrightness(getBackColor(context));
        Color otherColor = br > 0.5 ? Color.BLACK : Color.WHITE;
        Color gridTextColor = ColorManager.mixColors(otherColor, getBackColor(context), 0.75f);
        Color gridAxisColor = ColorManager.mixColors(otherColor, getBackColor(context), 0.75f);
        Color gridColor = ColorManager.mixColors(otherColor, getBackColor(context), 0.125f);

        for (NiceNumber i = fromX; !i.equals(toX); i = i.next()) {
            // Grid value back to pixels: user value times userScale gives logical, then topLeft
            // and edit margin are removed and the result is scaled. For left 100, zero insets,
            // userScale 1, topLeft x -2, scale 10 and value 5, x = 100 + (5 + 2) * 10 = 170.
            double x = gridBounds.getLeft() + insets.getLeft() + (i.value() * userScale - topLeft.getX() + editVector.getDx()) * scale;
            // The line whose NiceNumber index is 0 gets the stronger axis colour; all others use
            // the faint grid colour.
            context.getGraphics().setColor(i.getIndex() == 0 ? gridAxisColor : gridColor);
            context.getGraphics().draw(
                    new Line(new Point(x, gridBounds.getTop()),
                    new Point(x, gridBounds.getBottom())).toAwt());
            context.getGraphics().setColor(gridTextColor);
            context.getGraphics().drawString(i.toString(), (float) (x + 2), (float) gridBounds.getTop() + GRID_TEXT_SIZE);
        }
        for (NiceNumber i = fromY; !i.equals(toY); i = i.next()) {
            double y = gridBounds.getTop() + insets.getTop() + (i.value() * userScale - topLeft.getY() + editVector.getDy()) * scale;
            context.getGraphics().setColor(i.getIndex() == 0 ? gridAxisColor : gridColor);
            context.getGraphics().draw(
                    new Line(new Point(gridBounds.getLeft(), y),
                    new Point(gridBounds.getRight(), y)).toAwt());
            context.getGraphics().setColor(gridTextColor);
            // With userFlipY set, the horizontal lines are labelled with inverted values while
            // their positions stay unchanged.
            context.getGraphics().drawString((flip ? i.invert() : i).toString(), (float) (gridBounds.getLeft() + 2), (float) (y + GRID_TEXT_SIZE));
        }
        // Clip and font are restored so later painting in the same graphics is unaffected.
        context.getGraphics().setClip(oldClip);
        context.getGraphics().setFont(oldFont);
    }

    /**
     * For edited bounds, each side grows by the editing margin in pixels plus the gradient strip;
     * at scale 12 that is 4 * 12 + 16 = 64 pixels. Null bounds are returned as null.
     */
    public Rectangle getAbsoluteBounds(boolean edited, IMeasureContext context) {
        Rectangle abounds = super.getAbsoluteBounds();
        if (edited) {
            double margin = (EDIT_MARGIN * getScale()) + GRADIENT_MARGIN;
            if (abounds != null) {
                abounds = abounds.inflate(margin, margin);
            }
        }
        return abounds;
    }

    /**
     * True only when something is selected and every selected element is this view or has this
     * view as its DrawingView ancestor; one selection outside the drawing, or an empty selection,
     * gives false.
     */
    public boolean isBeingEditted(IMeasureContext context) {
        if (context.getRichView() == null) {
            return false;
        }
        IViewElement[] sel = context.getRichView().getSelectedElements();
        if (sel.length == 0) {
            return false;
        }
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] != this && ViewElement.getAncestorOfType(sel[i], DrawingView.class) != this) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a cached size: fixedSize wins when set, otherwise size is reused until it is
     * cleared. A fresh measure first measures rectangular and compound children, then reads
     * insets, runs auto layouts and unions child bounds. For example, a logical rectangle (-2,1)
     * of size 10x5, scale 12 and insets totalling 10x10 give size 130x70 and topLeft (-2,1).
     */
    @Override
    public Size measure(double width, IMeasureContext context) {
        if (fixedSize != null) {
            size = fixedSize;
            return fixedSize;
        }
        if (size != null) {
            return size;
        }
        if (isHidden(context)) {
            size = Size.ZERO;
            return size;
        }
        Object oldMet = context.getGraphics().getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        if (getStyleValue("accurateText", context, false)) {
            context.getGraphics().setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        }
        for (IDrawingElementView view : children) {
            // Only rectangular or compound children are measured here; other children supply their
            // shape bounds directly when the bounding rectangle is built.
            if (view.isRectangular() || view instanceof ICompoundViewElement) {
                view.measure(width, context);
            }
        }
        // Insets and auto layout have to be settled before the bounding rectangle is computed,
        // because layout moves the boxes whose bounds are then unioned.
        insets = getMarginInsets(context);
        doAutoLayouts(context);
        // Edited and non-edited modes can report different child bounds, so the current selection
        // affects the measured size.
        boolean edited = isBeingEditted(context);
        Rectangle rect = calculateBoundingRectangle(edited, context);
        size = rect.scale(getFontSize(context)).getSize().plus(insets.getSize());
        topLeft = rect.getTopLeft();
        context.getGraphics().setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldMet);
        return size;
    }

    /**
     * Lays out each box whose model reports that it needs layout, using a gap of font size times
     * the "gap" style (default 1); other children are left where they are.
     */
    private void doAutoLayouts(IMeasureContext context) {
        double gap = getFontSize(context) * getSafeFloatStyleValue("gap", context, 1f);
        for (IDrawingElementView element : children) {
            if (element instanceof DrawingBoxView) {
                DrawingBoxView box = (DrawingBoxView) element;
                if (box.getModel().needsLayout()) {
                    new DrawingViewGraphLayout(this, gap, context).layout(box);
                }
            }
        }
    }

    @Override
    public Size measure(IMeasureContext context) {
        // Measuring without a width passes 0, since the size of a drawing comes from its children
        // and not from the available width.
        return measure(0, context);
    }

    /**
     * Unions the shape bounds of all children, widened on the right and bottom by shadow radius
     * plus offset when a child has a shadow radius. For radius 0.3 and default offsets 0.2, width
     * and height each grow by 0.5. No bounds at all yields a 1x1 rectangle at the origin and sets
     * empty.
     */
    private Rectangle calculateBoundingRectangle(boolean edited, IMeasureContext context) {
        Rectangle rect = null;
        for (IViewElement view : children) {
            // When the graphics class name ends with ".PDFGraphics2D", button views are not
            // counted, matching draw, which skips them when printing.
            if (context.getGraphics().getClass().getName().endsWith(".PDFGraphics2D") && view instanceof SwfButtonView) {
                continue;
            }
            Rectangle r = ((IDrawingElementView) view).getShapeBounds(edited, context);
            IContentElement m = ((IDrawingElementView) view).getModel();
            double shadowRadius = StyleElement.getCustomStyleValue(m, "shadowRadius", 0f);
            double dX = shadowRadius + StyleElement.getCustomStyleValue(m, "shadowOffsetX", 0.2f);
            double dY = shadowRadius + StyleElement.getCustomStyleValue(m, "shadowOffsetY", 0.2f);
            if (shadowRadius > 0 && (dX > 0 || dY > 0)) {
                r = r.setWidth(r.getWidth() + dX);
                r = r.setHeight(r.getHeight() + dY);
            }
            if (rect == null) {
                rect = r;
            } else if (r != null) {
                rect = rect.union(r);
            }
        }
        if (rect == null) {
            empty = true;
            rect = new Rectangle(0, 0, 1, 1);
        } else {
            // Each dimension is padded symmetrically up to 0.5 logical units; a width of 0.2 is
            // inflated by 0.15 on each side, so a thin line still gets a usable area.
            double minSize = 0.5;
            if (rect.getWidth() < minSize) {
                rect = rect.inflate((minSize - rect.getWidth()) / 2, 0);
            }
            if (rect.getHeight() < minSize) {
                rect = rect.inflate(0, (minSize - rect.getHeight()) / 2);
            }
            empty = false;
        }
        return rect;
    }

    @Override
    public double maxWidth(IMeasureContext context) {
        // The widest this drawing can be is its measured width, so the requested width has no
        // effect.
        return measure(context).getWidth();
    }

    @Override
    public boolean vetoPopupMenu(IMeasureContext context) {
        // With a drawing tool active, right-click cancels the tool instead of opening the popup
        // menu.
        if (drawingTool != null) {
            resetDrawingTool(context);
            return true;
        } else {
            return super.vetoPopupMenu(context);
        }
    }

    /**
     * Converts the click to logical units, then resolves it in priority order: point-pick
     * listeners, manipulation points, the drawing tool, then child hit-testing. Pixel (50,30) with
     * scale 10, topLeft (-2,1) and insets (5,5) becomes (25,35) locally and (2.5,3.5) logically.
     * In read-only mode a hit inside an interactive transform starts that transform; in editable
     * mode the hit child (or the drawing) is selected, with control toggling.
     */
    @Override
    public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
        double scale = getScale();
        point = point.plus(topLeft.scale(scale)).minus(insets.getTopLeft());
        Point logPoint = point.scale(1 / scale);
        if (!this.pickPointListeners.isEmpty()) {
            // Picks snap to a nearby snap point, and otherwise use the raw logical point.
            SnapPoint snapPoint = findSnapPoint(logPoint, null, scale);
            Point p = logPoint;
            if (snapPoint != null) {
                p = snapPoint.getPosition();
            }
            // Listeners are called from an array copy, so a listener can remove itself while being
            // notified.
            for (PickPointListener l : this.pickPointListeners.toArray(new PickPointListener[this.pickPointListeners.size()])) {
                l.pointPicked(p);
            }
            activeSnapPoint = null;
            context.getRichView().invalidateElement(this);
            return true;
        }
        IManipulationPoint manipPoint;
        if ((manipPoint = findManipPoint(point, context, scale)) != null) {
            // A click on a manipulation point is passed to the view hosting it; false is returned,
            // so the click does not count as handled.
            getView(manipPoint.getHost()).manipPointClicked(manipPoint, context);
            return false;
        }
        if (drawingTool != null) {
            drawingTool.processMouseClick(point.scale(1 / scale), event, context);
        }
        IViewElement selected = null;
        // The loop keeps going after a hit, so when children overlap the last one in order, the
        // one painted on top, becomes the selection; a hit that is or contains a selected element
        // and wants clicks gets the event at once.
        for (IDrawingElementView view : children) {
            IDrawingElementView hit;
            if ((hit = view.contains(point, context)) != null) {
                if (((hasSelectedElement(context, hit) && hit.expectsMouseClick()))) {
                    hit.processMouseClick(point, event, context);
                    return true;
                } else {
                    selected = hit;
                }
            }
        }
        if (selected != null && !context.isEditable()) {
            interactiveTransform = ContentElement.getDrawingAncestorOfType(
                    selected.getModel(), InteractiveTransform.class);
            // A visible interactive transform enclosing the hit is started: its current value and
            // the click point in its frame are stored, and apply is called with start, previous
            // and current point all equal.
            if (interactiveTransform != null && interactiveTransform.isVisible()) {
                iValue = interactiveTransform.getValue();
                logPointTransformed = logPoint.unTransform(DrawingTransform.getModelTransform(interactiveTransform));
                prevLogPointTransformed = logPointTransformed;
                interactiveTransform.apply(iValue, logPointTransformed, prevLogPointTransformed, logPointTransformed);
            }
        }
        if (!context.isEditable()) {
            return false;
        }
        // A click on empty space selects the drawing itself.
        if (selected == null) {
            selected = this;
        }
        if (event.isControlDown()) {
            context.getRichView().toggleSelectedElement(selected);
        } else if (!context.getRichView().isSelectedElement(selected)) {
            context.getRichView().setSelectedElements(selected);
        }
        return true;
    }

    /**
     * Hit-testing first removes the insets. In read-only mode, hits inside an interactive
     * transform return this view so that the drawing gets the mouse events that drive the
     * transform.
     */
    @Override
    public IViewElement findElementAtLocation(Point location, IMeasureContext context) {
        if (isHidden(context)) {
            return null;
        }
        location = location.minus(getInsets().getTopLeft());
        IViewElement inner = super.findElementAtLocation(location, context);
        if (!context.isEditable() && inner != null && inner != this) {
            if (ContentElement.getAncestorOfType(inner.getModel(), InteractiveTransform.class) != null) {
                return this;
            } else {
                return inner;
            }
        }
        if (inner != null && inner != this) {
            // In editable mode, while a direct child is selected, further hits return this view so
            // that processMouseClick decides among manipulation points and children.
            if (context.getRichView().getSelectedElement() != null && context.getRichView().getSelectedElement().getParent() == this) {
                return this;
            } else {
                return inner;
            }
        }
        return inner;
    }
    /**
     * While non-empty, clicks and hovers are taken for picking points instead of for editing.
     */
    private ArrayList<PickPointListener> pickPointListeners = new ArrayList<>();

    public void addPickPointLisnerer(PickPointListener listener) {
        pickPointListeners.add(listener);
    }

    public void removePickPointLisnerer(PickPointListener listener) {
        pickPointListeners.remove(listener);
    }

    /**
     * Receives picked points in logical drawing coordinates, already snapped when a snap point was
     * close enough.
     */
    public interface PickPointListener {

        void pointPicked(Point point);
    }

    /**
     * Removes every child view of type SwfButtonView.
     */
    public void removeSwfButtons() {
        removeChildren(SwfButtonView.class);
    }

    /**
     * Reports what lies under the pointer, in priority order: a hand-cursor provider while picking
     * points, a manipulation point, the topmost hit child, a tool cursor provider, or null. The
     * object returned here comes back to processMouseDrag as hoverObject.
     */
    @Override
    public Object processMouseHover(Point point, MouseEvent event, final ActionContext context) {
        if (isHidden(context)) {
            return null;
        }
        double scale = getScale();
        point = point.plus(topLeft.scale(scale)).minus(insets.getTopLeft());
        final Point logPoint = point.scale(1 / scale);
        if (!this.pickPointListeners.isEmpty()) {
            return new CursorProvider() {

                @Override
                public Cursor getCursor() {
                    // The snap point is looked up when the cursor is asked for, and the view
                    // repaints only when it changes, so moving within one snap radius causes no
                    // repaint.
                    SnapPoint snapPoint = findSnapPoint(logPoint, null, scale);
                    if (snapPoint != activeSnapPoint) {
                        activeSnapPoint = snapPoint;
                        context.getRichView().invalidateElement(DrawingView.this);
                    }
                    return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                }
            };
        }
        IManipulationPoint manipPoint = findManipPoint(point, context, scale);
        if (manipPoint != null) {
            return manipPoint;
        }
        for (IDrawingElementView element : getChildren()) {
            IDrawingElementView hit;
            if ((hit = element.contains(point, context)) != null) {
                return hit;
            }
        }
        if (drawingTool != null) {
            return new CursorProvider() {

                // The tool cursor is built once per tool: the tool icon is painted at (16,16) onto
                // cursor.png, white is made transparent and magenta becomes white. Results are
                // kept in cursorCache until updateToolToolbar clears it.
                @Override
                public Cursor getCursor() {
                    Cursor cursor = cursorCache.get(drawingTool);
                    if (cursor == null) {
                        BufferedImage image = BitmapUtils.toBufferedImage(ResourceManager.getImage("cursor.png", this.getClass()));
                        Graphics2D g = image.createGraphics();
                        drawingTool.getToolIcon().paintIcon(null, g, 16, 16);
                        image = BitmapUtils.opaque(image, Color.WHITE);
                        BitmapUtils.substituteColor(image, Color.WHITE, new Color(0, 0, 0, 0));
                        BitmapUtils.substituteColor(image, Color.MAGENTA, Color.WHITE);
                        cursor = Cursors.createCursor(image, new java.awt.Point(0, 0), "cursor", Cursor.getDefaultCursor());
                        cursorCache.put(drawingTool, cursor);
                    }
                    return cursor;
                }
            };
        }
        return null;
    }

    /**
     * True when the element itself or any element nested in it, searched recursively through
     * compound views, is selected in the rich view.
     */
    private boolean hasSelectedElement(ActionContext context, IViewElement element) {
        if (context.getRichView().isSelectedElement(element)) {
            return true;
        } else {
            if (element instanceof ICompoundViewElement) {
                ICompoundViewElement<?> comp = (ICompoundViewElement<?>) element;
                for (IViewElement v : comp) {
                    if (hasSelectedElement(context, v)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    /**
     * Tool cursors keyed by tool; weak keys let the cache drop entries once a tool is no longer
     * referenced.
     */
    private static WeakHashMap<DrawingTool, Cursor> cursorCache = new WeakHashMap<>();

    /**
     * Tests only the selected child's manipulation points, against a local pixel point that has
     * not been divided by scale; the scale is passed so each point can size its own hit area. When
     * several contain the point, the last one in the array is returned.
     */
    public IManipulationPoint findManipPoint(Point point, ActionContext context, double scale) {
        IManipulationPoint manipPoint = null;
        IDrawingElementView selectedChild = getSelectedChild(context);
        if (selectedChild != null) {
            IManipulationPoint[] points = selectedChild.getManipulationPoints();
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    if (points[i].contains(scale, point)) {
                        manipPoint = points[i];
                    }
                }
            }
        }
        return manipPoint;
    }

    @Override
    public boolean dragImmediately(MouseEvent e) {
        // Holding Alt starts a drag at once.
        return e.isAltDown();
    }

    /**
     * Converts both ends of the drag to logical units. An interactive transform, when active,
     * takes the drag before anything else, even before the hidden check. Otherwise the drawing
     * tool may consume it, and if it does not, the hover object from processMouseHover picks
     * manipulation-point dragging, object moving or the rubber band.
     */
    @Override
    public void processMouseDrag(Point dragStart, Point point, DrawContext context, Object hoverObject, boolean smooth, boolean ctrl) {
        double scale = getScale();
        Point localPoint = point.plus(topLeft.scale(scale)).minus(insets.getTopLeft());
        Point logPoint = localPoint.scale(1 / scale);
        if (interactiveTransform != null) {
            Point newLogPointTransformed = logPoint.unTransform(
                    DrawingTransform.getModelTransform(interactiveTransform));
            // The transform gets its initial value, the fixed start point, the previous point and
            // the new point, all in its own frame.
            interactiveTransform.apply(iValue, logPointTransformed, prevLogPointTransformed, newLogPointTransformed);
            prevLogPointTransformed = newLogPointTransformed;
            context.getRichView().invalidateElement(this);
            return;
        }
        Point logDragStart = dragStart.plus(topLeft.scale(scale)).minus(insets.getTopLeft()).scale(1 / scale);
        if (isHidden(context)) {
            return;
        }
        if (drawingTool != null) {
            // Snapping ignores the element the tool is currently drawing, so it cannot snap to
            // itself.
            activeSnapPoint = findSnapPoint(logPoint, drawingTool.getInstance(), scale);
            if (drawingTool.processMouseDrag(logDragStart, logPoint, context, smooth, ctrl, activeSnapPoint)) {
                return;
            }
        }
        if (hoverObject instanceof IManipulationPoint) {
            dragManipulationPoint(point, context, hoverObject, smooth, ctrl);
        } else if (hoverObject instanceof IDrawingElementView) {
            // Objects move by the pixel distance from the drag start; dragObjects turns it into a
            // logical offset.
            dragObjects(context, smooth, ctrl, point.minus(dragStart));
        } else {
            dragSelectionBox(dragStart, point, context);
        }
    }

    /**
     * Repaints the old band, builds a normalized rectangle from start and current point, clips it
     * to the view area grown by the editing margin, and repaints the new band.
     */
    private void dragSelectionBox(Point dragStart, Point point, DrawContext context) {
        if (this.selectionBox != null) {
            repaintSelection(context);
        }
        double margin = EDIT_MARGIN * getScale();
        selectionBox = new Rectangle(dragStart, point).normalize().intersection(new Rectangle(Point.ZERO, getSize()).inflate(margin, margin));
        repaintSelection(context);
    }

    /**
     * Snaps the pointer (ignoring the host element), maps it through the inverse of the host's
     * model transform into host coordinates and moves the point there. dragStarted is called only
     * on the first step of a drag, while objectsDragged is still false.
     */
    private void dragManipulationPoint(Point point, DrawContext context, Object hoverObject, boolean smooth, boolean ctrl) {
        double scale = getScale();
        Point localPoint = point.plus(topLeft.scale(scale)).minus(insets.getTopLeft());
        IManipulationPoint mPoint = (IManipulationPoint) hoverObject;
        Point logicalPoint = localPoint.scale(1 / scale);
        this.activeSnapPoint = findSnapPoint(logicalPoint, mPoint.getHost(), scale);
        AffineTransform transform = DrawingTransform.getModelTransform(mPoint.getHost());
        try {
            transform = transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        logicalPoint = new Point(transform.transform(logicalPoint.toAwt(), null));
        if (!objectsDragged) {
            mPoint.dragStarted();
        }
        mPoint.setLocation(logicalPoint, smooth, ctrl, activeSnapPoint, context);
        repaint(context, true);
        objectsDragged = true;
    }
    
    @Override
    public void repaint(IMeasureContext context) {
        repaint(context, false);
    }
    /**
     * With edited true, the repaint area includes the editing margin and gradient strips that draw
     * adds in editing mode.
     */
    public void repaint(IMeasureContext context, boolean edited) {
        context.getRichView().repaintUserRect(getAbsoluteBounds(edited, context));
    }

    /**
     * Moves every selected element by the change in the truncated total logical offset since the
     * last step. With lastDrag (1,0) and new drag (3,1), elements move by (2,1) and moveVector
     * becomes the total (3,1). A control-drag clones the selection once, on the first moving step,
     * appends the clones to the model, notifies the additions and selects the clones.
     */
    private void dragObjects(DrawContext context, boolean smooth, boolean ctrl, Point delta) {
        double scale = getScale();
        IViewElement[] selected = context.getRichView().getSelectedElements();
        IDrawingElement[] modelCopies = new IDrawingElement[selected.length];
        // Drawing.truncate turns the pixel delta (divided by scale) into the offset actually
        // applied, taking the smooth flag and active snap point into account.
        Point drag = Drawing.truncate(delta.scale(1 / scale), smooth, activeSnapPoint);
        if (lastDrag == null) {
            lastDrag = Point.ZERO;
            moveVector = Point.ZERO;
        }
        if (!drag.equals(lastDrag)) {
            // A copy happens only on the first step that actually moves, before anything was
            // dragged or copied in this drag.
            boolean copy = ctrl && !objectsCopied && !objectsDragged;
            CloneContext cc = ActionControllerBase.createSelectionCloneContext(context.getRichView());
            // Clones are appended after the current children, so their indices run from the child
            // count before this step upward, one per selected element.
            int firstIndex = getModel().getChildCount();
            Point move = drag.minus(lastDrag);
            moveVector = moveVector.plus(move.getVector());
            for (int i = 0; i < selected.length; i++) {
                IDrawingElementView element = (IDrawingElementView) selected[i];
                IDrawingElement model = element.getModel();
                if (copy) {
                    model = (modelCopies[i] = cc.cloneObject(model));
                    getModel().addChild(model, false);
                }
                // The move is turned into each element's local frame first, so elements under a
                // transform follow the pointer on screen.
                model.move(transform(model, move));
            }
            if (copy) {
                getModel().notifyChildrenAdded(ArrayUtils.createIntegerSeries(firstIndex, 1, selected.length), modelCopies);
                objectsCopied = true;
                for (int i = 0; i < selected.length; i++) {
                    // The selection switches to the clones' views, so later steps and
                    // finishMouseDrag act on the copies.
                    selected[i] = context.getRichView().locateView(modelCopies[i]);
                }
                context.getRichView().setSelectedElements(selected);
            }
            objectsDragged = true;
            lastDrag = drag;
            repaint(context, true);
        }
    }

    /**
     * Maps a displacement through the inverse of the element's model transform; subtracting the
     * mapped origin removes the translation part. With a transform that doubles sizes, offset
     * (4,2) becomes (2,1); with the identity the offset is returned unchanged.
     */
    private Point transform(IDrawingElement model, Point offset) {
        AffineTransform t = DrawingTransform.getModelTransform(model);
        try {
            t = t.createInverse();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        if (!t.isIdentity()) {
            offset = new Point(t.transform(offset.toAwt(), null)).minus(new Point(t.transform(Point.ZERO.toAwt(), null)));
        }
        return offset;
    }

    @Override
    public Drawing getModel() {
        return (Drawing) super.getModel();
    }

    /**
     * Sum of all increments applied during the current object drag; used by the undo record and
     * nulled when the drag finishes.
     */
    private Point moveVector;

    /**
     * Returns the nearest snap point closer than EDIT_MARGIN / scale logical units (4 pixels on
     * screen), skipping those hosted by the ignored element. At scale 10 the radius is 0.4 units;
     * a point exactly at the radius does not snap, and with none in range the result is null.
     */
    private SnapPoint findSnapPoint(Point p, IDrawingElement ignore, double scale) {
        SnapPoint best = null;
        double maxDist = EDIT_MARGIN / scale;
        double bestDist = maxDist;
        SnapPoint[] points = getModel().getSnapPoints();
        for (int i = 0; i < points.length; i++) {
            if (points[i].getHost() != ignore) {
                double d = new Line(p, points[i].getPosition()).length();
                if (d < bestDist) {
                    bestDist = d;
                    best = points[i];
                }
            }
        }
        return best;
    }

    /**
     * The band is converted to rich-view pixels and grown by one pixel so its outline is fully
     * repainted.
     */
    private void repaintSelection(DrawContext context) {
        if (this.selectionBox != null) {
            Rectangle rect = this.selectionBox.offset(getAbsoluteBounds().getTopLeft().plus(context.getInsetOffset())).inflate(1, 1);
            context.getRichView().repaint(rect.toAwtCeil());
        }
    }

    /**
     * Ends any drag: clears snap and interactive state, lets the tool finish and turns a rubber
     * band into a selection. Children fully inside the band (converted to logical units) are
     * selected, or the drawing itself when none are. After moves or copies it fires one model
     * change; a plain move also gets an undo record that moves the captured selection by the
     * negated total vector.
     */
    @Override
    public void finishMouseDrag(Point dragStart, Point p, DrawContext context, Object hoverObject) {
        activeSnapPoint = null;
        interactiveTransform = null;
        if (drawingTool != null) {
            drawingTool.finishMouseDrag(context);
        }
        if (this.selectionBox != null) {
            repaintSelection(context);
            ArrayList<IViewElement> selection = new ArrayList<>();
            Rectangle box = selectionBox.scale(1 / getScale()).offset(topLeft);
            for (IViewElement element : children) {
                IDrawingElementView view = (IDrawingElementView) element;
                Rectangle bounds = view.getShapeBounds(false, context);
                if (box.contains(bounds)) {
                    selection.add(view);
                }
            }
            selectionBox = null;
            if (selection.isEmpty()) {
                selection.add(this);
            }
            context.getRichView().setSelectedElements(selection.toArray(new IViewElement[selection.size()]));
        }
        this.cursor = null;
        if (objectsDragged || objectsCopied) {
            if (hoverObject instanceof IManipulationPoint) {
                ((IManipulationPoint) hoverObject).dragFinished();
            }
            getModel().fireChange();
            final IViewElement[] selected = context.getRichView().getSelectedElements();
            // The vector and selection are captured into locals because the field is nulled below
            // while the undo record still needs them.
            final Point moveVector = this.moveVector;
            // A copy-drag gets no move record, since only plain moves of existing elements are
            // undone this way.
            if (objectsDragged && moveVector != null && !objectsCopied) {
                getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Move Objects") {

                    public void undo() {
                        Point neg = moveVector.neg();
                        for (IViewElement e : selected) {
                            IDrawingElement model = ((IDrawingElementView) e).getModel();
                            model.move(transform(model, neg));
                        }
                        getModel().fireChange();
                    }

                    public void redo() {
                        for (IViewElement e : selected) {
                            IDrawingElement model = ((IDrawingElementView) e).getModel();
                            model.move(transform(model, moveVector));
                        }
                        getModel().fireChange();
                    }
                });
            }
            this.moveVector = null;
            objectsDragged = false;
            objectsCopied = false;
        }
        lastDrag = null;
        repaint(context, true);
    }

    @Override
    public Rectangle getDrawBounds(IMeasureContext context) {
        Rectangle b = super.getBounds();
        // Draw bounds add 5 pixels on every side to the plain bounds; null bounds stay null.
        return b != null ? b.inflate(5, 5) : null;
    }

    @Override
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
        return new ContextMenuController(context).getContextMenu();
    }

    /**
     * Builds the drawing section of the popup menu: submenus for shapes, boxes and links, then
     * linear dimension, animation rules and URI items, using a fresh Actions instance for the
     * given context.
     */
    private class ContextMenuController extends ContextMenuControllerBase {

        private Actions actions;

        public ContextMenuController(ActionContext context) {
            super(context);
            actions = new Actions(context);
        }

        @Override
        protected void createMenu() {
            menu.add(new JSeparator());
            menu.add(new MenuTitle(s("drawing"), DrawingView.this.getModel().getIcon()));
            JMenu menuAddShape = new JMenu(s("addShape"));
            for (Action action : actions.shapeActions) {
                menuAddShape.add(new JMenuItem(action));
            }
            menu.add(menuAddShape);
            JMenu menuAddBox = new JMenu(s("addBox"));
            for (Action action : actions.boxActions) {
                menuAddBox.add(new JMenuItem(action));
            }
            menu.add(menuAddBox);
            JMenu menuAddLink = new JMenu(s("addLink"));
            for (Action action : actions.linkActions) {
                menuAddLink.add(new JMenuItem(action));
            }
            menu.add(menuAddLink);
            menu.add(new JMenuItem(actions.linDimAction));
            menu.add(new JSeparator());
            menu.add(new JMenuItem(actions.editRulesAction));
            menu.add(new JMenuItem(actions.setUriAction));
        }
    }
    /**
     * Background loader thread; non-null only while enumeration runs. It and smartShapes are
     * static state guarded by the class lock.
     */
    private static Thread smartShapeEnumerateThread;
    private static SmartShape[] smartShapes;

    /**
     * The first call starts the loader and returns an empty array; callers keep getting an empty
     * array until loading stores the sorted result, after which the full array is returned. After
     * an IOException both fields are nulled, so the next call starts another attempt.
     */
    public static synchronized SmartShape[] getSmartShapes() {
        if (smartShapes == null && smartShapeEnumerateThread == null) {
            smartShapeEnumerateThread = new Thread("Enumerate Smart Shapes") {

                @Override
                public void run() {
                    try {
                        smartShapes = new SmartShape[0];
                        //  Find smart shape implementations
                        String path = System.getProperty("java.library.path");
                        // Smart shape implementations are searched in the directories of
                        // java.library.path, with a bundle file under the user's home directory.
                        Bundle<SmartShape> smartShapesBundle = new Bundle<>(
                                new DirectoriesInputStreamFactory(path),
                                SmartShape.class,
                                IOUtils.getUserHome() + "/jallerex/richDoc/.SmartShapes.xml");
                        SmartShape[] loaded =
                                smartShapesBundle.getInstances().toArray(
                                new SmartShape[smartShapesBundle.size()]);
                        // Sorting by class name keeps the menu order the same whatever order the
                        // directory scan returns.
                        Arrays.sort(loaded, new Comparator<SmartShape>() {

                            @Override
                            public int compare(SmartShape o1, SmartShape o2) {
                                return o1.getClass().getName().compareTo(o2.getClass().getName());
                            }
                        });
                        synchronized (DrawingView.class) {
                            smartShapes = loaded;
                        }
                        // The toolbar refresh runs on the event thread, so the toolbar can swap
                        // its loading label for the loaded shapes.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                RichDocEditorToolbar.update();
                            }
                        });
                        synchronized (DrawingView.class) {
                            smartShapeEnumerateThread = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        synchronized (DrawingView.class) {
                            smartShapes = null;
                            smartShapeEnumerateThread = null;
                        }
                    }
                }
            };
            smartShapes = new SmartShape[0];
            smartShapeEnumerateThread.start();
        }
        return smartShapes;
    }

    /**
     * Creates every action that adds content to the active drawing, most of them by installing a
     * drawing tool whose prototype is the element to create. boxActions holds the default plus
     * every box shape, once without and once with text, plus the table box: with five shapes that
     * is 2 * 6 + 1 = 13 slots.
     */
    private static class Actions extends ViewElement.Actions {

        private Action[] shapeActions = new Action[DrawingShape.DrawingShapeType.values().length];
        private Action[] boxActions = new Action[2 * (DrawingBoxShape.values().length + 1) + 1];
        private Action[] linkActions = new Action[LinkType.values().length];
        private Action linDimAction;
        private Action editRulesAction;
        private Action bitmapAction;
        private Action customBoxAction;
        private Action transformAction;
        private Action[] interactiveTransformsAction;
        private Action[] smartShapeActions;
        private Action imagingDeviceAction;
        private Action setUriAction;
        private AbstractAction addSwfButtonAction;

        @Override
        protected Class<? extends IViewElement> getHostClass() {
            return DrawingView.class;
        }

        public Actions(ActionContext context) {
            super(context);
            // Shapes
            for (final DrawingShape.DrawingShapeType type : DrawingShape.DrawingShapeType.values()) {
                String name = type.toString();
                shapeActions[type.ordinal()] = new MyAbstractAction(
                        s(name),
                        ResourceManager.getIcon("shape" + StringUtils.convertToSentenceCase(name) + ".png", getClass()),
                        s("addShapeHint", s(name))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        DrawingView drawingView = getActiveView(DrawingView.class);
                        DrawingShape prototype = new DrawingShape();
                        prototype.addElement(type.createNew(prototype, new Line(0, 0, 1, 1)));
                        DrawingShapeView.DrawingTool tool = new DrawingShapeView.DrawingTool(prototype, context);
                        drawingView.setDrawingTool(tool);
                    }
                };
            }
            //  Boxes
            int i = 0;
            // The null entry first gives the default box, so each text pass fills the default slot
            // and then every shape, producing names such as "boxDefault" and "boxDefaultText" for
            // icon lookup.
            for (boolean text : new boolean[]{false, true}) {
                for (final DrawingBoxShape shape : CollectionUtils.concatenatedCollectionIterable(
                        Collections.singletonList((DrawingBoxShape) null),
                        Arrays.asList(DrawingBoxShape.values()))) {
                    String name = "box"
                            + StringUtils.convertToSentenceCase(shape != null ? shape.toString() : "default")
                            + (text ? "Text" : "");
                    String title = shape != null ? shape.getTitle(getLocale()) : "Default";
                    String textTitle = text ? " " + s("withText") : "";
                    boxActions[i++] = new MyAbstractAction(
                            title + textTitle,
                            ResourceManager.getIcon(name + ".png", getClass()),
                            s("addBoxHint", title, textTitle)) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            DrawingBox box =
                                    text ? DrawingBox.createNew("text") : DrawingBox.createNew(new Rectangle(0, 0, 0, 0));
                            box.setShape(shape);
                            DrawingView drawingView = getActiveView(DrawingView.class);
                            drawingView.setDrawingTool(new DrawingBoxView.DrawingTool(box, context));
                        }
                    };
                }
            }
            // The table box fills the last slot, after both text passes.
            boxActions[i++] = new MyAbstractAction(
                    s("tableBox"),
                    ResourceManager.getIcon("boxTable.png", getClass()),
                    s("tableBoxHint")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingBox box = DrawingBox.createTabBox("box");
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    drawingView.setDrawingTool(new DrawingBoxView.DrawingTool(box, context));
                }
            };
            //  Links
            for (final LinkType type : LinkType.values()) {
                String title = type.getTitle(getLocale());
                linkActions[type.ordinal()] = new MyAbstractAction(
                        title,
                        type.getIcon(),
                        s("addLinkHint", title)) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Link link = Link.createNew(type);
                        DrawingView drawingView = getActiveView(DrawingView.class);
                        drawingView.setDrawingTool(new LinkView.DrawingTool(link, context));
                    }
                };
            }
            //  Linear Dimensions
            linDimAction = new MyAbstractAction(
                    s("addLinDim"),
                    ResourceManager.getIcon("linDim.png", getClass()),
                    s("addLinkHint", s("addLinDimHint"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    LinearDimension dim = LinearDimension.createNew();
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    drawingView.setDrawingTool(new LinearDimensionView.DrawingTool(dim, context));
                }
            };
            //  Animation
            editRulesAction = new MyAbstractAction("Animation", "Edit Animation Rules") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    editAnimationRules(getActiveView(DrawingView.class).getModel(), context.getRichView());
                }
            };
            //  Custom Box
            customBoxAction = new MyAbstractAction(
                    s("addCustomBox"),
                    ResourceManager.getIcon("customBox.png", getClass()),
                    s("addCustomBoxHint")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    CustomBox box = new CustomBox();
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    drawingView.setDrawingTool(new CustomBoxView.DrawingTool(box, context));
                }
            };
            //  Bitmap
            bitmapAction = new MyAbstractAction(
                    "Add Bitmap",
                    ResourceManager.getIcon("bitmap.png", Drawing.class),
                    s("Add Bitmap to the Drawing")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    addBitmap(getActiveView(DrawingView.class), getRichView());
                }
            };
            //  Transforms
            transformAction = new MyAbstractAction(
                    "Transform",
                    ResourceManager.getIcon("tfGeneral.png", DrawingTransform.class),
                    "Add Transform to the Drawing") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    ComplexDrawingTransform tf = new ComplexDrawingTransform(null, null);
                    drawingView.getModel().addChild(tf);
                    tf.editTransformProperties(context.getRichView());
                }
            };
            // Three slots: translation, rotation and touch; only translation and rotation open a
            // property editor after being added.
            this.interactiveTransformsAction = new Action[3];
            //  Interactive Translation
            interactiveTransformsAction[0] = new MyAbstractAction(
                    "Interactive Translation",
                    ResourceManager.getIcon("tfTranslateInteractive.png", DrawingTransform.class),
                    "Add Interactive Translation Transform to the Drawing") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    InteractiveTranslation tf = new InteractiveTranslation(null, null);
                    drawingView.getModel().addChild(tf);
                    tf.editTransformProperties(context.getRichView());
                }
            };
            //  Interactive Rotation
            interactiveTransformsAction[1] = new MyAbstractAction(
                    "Interactive Rotation",
                    ResourceManager.getIcon("tfRotateInteractive.png", DrawingTransform.class),
                    "Add Interactive Rotation Transform to the Drawing") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    InteractiveRotation tf = new InteractiveRotation(null, null);
                    drawingView.getModel().addChild(tf);
                    tf.editTransformProperties(context.getRichView());
                }
            };
            //  Interactive Touch
            interactiveTransformsAction[2] = new MyAbstractAction(
                    "Interactive Touch",
                    ResourceManager.getIcon("tfTouchInteractive.png", DrawingTransform.class),
                    "Add Interactive Touch to the Drawing") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    InteractiveTouch tf = new InteractiveTouch(null, null);
                    drawingView.getModel().addChild(tf);
                }
            };
            //  Smart Shapes
            SmartShape[] shapes = getSmartShapes();
            this.smartShapeActions = new Action[shapes.length];
            int c = 0;
            for (final SmartShape s : shapes) {
                final String name = ClassUtils.getShortClassName(s.getClass());
                smartShapeActions[c++] = new MyAbstractAction(
                        name,
                        s.getIcon(),
                        MessageFormat.format("Add {0} to the Drawing", name)) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        DrawingView drawingView = getActiveView(DrawingView.class);
                        // Each use adds a fresh clone of the loaded shape and selects its view, so
                        // the loaded instance itself is never placed in a drawing.
                        SmartShape clone = CloneContext.clone(s);
                        drawingView.getModel().addChild(clone);
                        context.getRichView().setSelectedElements(drawingView.getView(clone));
                    }
                };
            }
            //  Scanner
            imagingDeviceAction = new MyAbstractAction(
                    "Scanner",
                    ResourceManager.getIcon("scanner.png", DrawingView.class),
                    "Get Image from Imaging Device") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    drawingView.getImageFromImagingDevice(context.getRichView());
                }
            };
            //  URI
            setUriAction = new AbstractAction("Set URI") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    String newUri = MySwingUtils.askForString(context.getRichView(), "URI", drawingView.getModel().getUriRef());
                    if (newUri != null) {
                        newUri = newUri.trim();
                        drawingView.getModel().setUriRef(newUri.length() > 0 ? newUri : null);
                    }
                }
            };
            addSwfButtonAction = new MyAbstractAction(
                    "Add Flash Button",
                    ResourceManager.getIcon("swfButton.png", DrawingView.class),
                    "Add button for controlling Adobe Flash animations to the drawing") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    DrawingView drawingView = getActiveView(DrawingView.class);
                    SwfButton button = new SwfButton();
                    drawingView.getModel().addChild(button);
                    context.getRichView().setSelectedElements(drawingView.getView(button));
                }
            };
        }

        /**
         * Files with the "pdf" extension become a metafile box through PdfImporter; other files
         * are read as images. The new box is added and selected. The chooser state is saved only
         * when a file was approved, and read errors are reported in a dialog.
         */
        protected void addBitmap(DrawingView drawingView, RichView view) {
            JFileChooser chooser = OptionsCache.createFileChooser(getClass(), "locateBitmap");
            if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
                OptionsCache.saveChooser(getClass(), "locateBitmap", chooser);
                try {
                    if ("pdf".equals(PathUtils.getExtension(chooser.getSelectedFile()))) {
                        MetafileBox box = new PdfImporter(chooser.getSelectedFile()).createBox();
                        drawingView.getModel().addChild(box);
                        view.setSelectedElements(box.locateView(drawingView));
                    } else {
                        BufferedImage bitmap = ImageIO.read(chooser.getSelectedFile());
                        BitmapBox box = BitmapBox.createNew(bitmap);
                        drawingView.getModel().addChild(box);
                        view.setSelectedElements(box.locateView(drawingView));
                    }
                } catch (IOException e) {
                    ProgressDialog.reportException(view, e);
                }
            }
        }

        /**
         * Opens a modal dialog whose table reads and writes the drawing's animation rule list
         * directly. Editing the rule column replaces that rule and fires a model change; New
         * appends an empty rule and starts editing it; Delete removes the selected rows.
         */
        protected void editAnimationRules(final Drawing drawing, RichView view) {
            final MyDialog dialog = MyDialog.createDialog(view, "animationRules");
            dialog.setTitle("Animation Rules");
            dialog.getContentPane().setLayout(new BorderLayout());
            final MyTable table = new MyTable();
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            GBContext c = new GBContext(1);
            c.setFillBoth();
            c.setInsets(new java.awt.Insets(2, 2, 2, 2));
            final SimpleTableModel<Animation.AnimationRule> model = new SimpleTableModel<Animation.AnimationRule>(new String[]{"#", "Rule"}) {

                @Override
                public Animation.AnimationRule getValueAt(int rowIndex, int columnIndex) {
                    // Both columns return the rule object; the first column's renderer shows row +
                    // 1 instead.
                    return drawing.getAnimation().getRules().get(rowIndex);
                }

                @Override
                public int getRowCount() {
                    return drawing.getAnimation().getRules().size();
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return columnIndex == 1;
                }

                @Override
                public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                    drawing.getAnimation().getRules().set(rowIndex, new Animation.AnimationRule((String) aValue));
                    drawing.fireChange();
                }
            };
            buttonPanel.add(
                    new JButton(
                    new AbstractAction("New") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ArrayList<Animation.AnimationRule> rules = drawing.getAnimation().getRules();
                            int index = rules.size();
                            rules.add(new Animation.AnimationRule(""));
                            model.fireRowInserted(index);
                            TableUtils.editCell(table, index, 1);
                        }
                    }), c.next());
            buttonPanel.add(
                    new JButton(
                    new AbstractAction("Delete") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            int[] index = table.getSelectedRows();
                            ArrayList<Animation.AnimationRule> rules = drawing.getAnimation().getRules();
                            // Rows are removed from the highest index down, so earlier indices
                            // stay valid while removing.
                            for (int row : ArrayUtils.reverse(index)) {
                                rules.remove(row);
                                model.fireRowDeleted(row);
                            }
                        }
                    }), c.next());
            buttonPanel.add(Box.createGlue(), c.weighty(1).next());
            dialog.getContentPane().add(buttonPanel, BorderLayout.AFTER_LINE_ENDS);
            table.setModel(model);
            table.getColumnModel().getColumn(0).setCellRenderer(new SimpleTableCellRenderer() {

                protected String getCellText(JTable table, Object value, int row, int column) {
                    return String.valueOf(row + 1);
                }
            });
            dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
            dialog.getContentPane().add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
            dialog.launchModal();
        }
    }

    public static interface DrawingTool {

        /**
         * Returns an icon which represents the tool.
         * @return tool icon.
         */
        public Icon getToolIcon();

        /**
         * Updates the toolbar controller for this tool.
         */
        public void updateToolbar(ViewElement.ToolBar toolbar, ActionContext context);

        /**
         * Returns prototype model element which is used internally in this tool
         * for adding new elements to the target drawing.
         */
        public IDrawingElement getPrototype();

        /**
         * Returns an instance of this tool's drawing object which is currently under drawing.
         */
        public IDrawingElement getInstance();

        /**
         * Returns prototype view element which is used internally in this tool
         * for adding new elements to the target drawing.
         */
        public IViewElement getPrototypeView();

        /**
         * Finishes the current dragging action to make the tool active for the next
         * dragging operation.
         * 
         * @param context
         */
        public void finishMouseDrag(DrawContext context);

        /**
         * Receives drag start and current point in logical units plus the active snap point;
         * returning true tells DrawingView the drag is consumed and its own dragging is skipped.
         */
        public boolean processMouseDrag(Point dragStart, Point point, DrawContext context, boolean smooth, boolean ctrl, SnapPoint snapPoint);

        /**
         * Receives the click in logical units; DrawingView ignores the result and goes on with its
         * own hit-testing and selection.
         */
        public boolean processMouseClick(Point point, MouseEvent event, ActionContext context);
    }

    /**
     * Shared base for drawing tools with an optional locale for localized strings, plus helpers to
     * find the target drawing and build the toolbar icon.
     */
    public static abstract class DrawingToolBase extends MyLocalizable implements DrawingTool {

        public DrawingToolBase(Locale locale) {
            super(locale);
        }

        public DrawingToolBase() {
            super(null);
        }

        protected DrawingView getDrawing(IMeasureContext context) {
            // The target drawing is the DrawingView ancestor of the rich view's active element.
            return ViewElement.getAncestorOfType(context.getRichView().getActiveElement(), DrawingView.class);
        }

        /**
         * Builds a 16x16 icon: the tool icon, when present, with the "new" overlay painted so its
         * bottom edge meets the icon's bottom edge.
         */
        protected Icon createToolbarIcon() {
            return new Icon() {

                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Icon icon = getToolIcon();
                    if (icon != null) {
                        icon.paintIcon(c, g, x, y);
                    }
                    Icon newIcon =
                            ResourceManager.getIcon("new.png", getClass());
                    newIcon.paintIcon(c, g, x, y + 16 - newIcon.getIconHeight());
                }

                @Override
                public int getIconWidth() {
                    return 16;
                }

                @Override
                public int getIconHeight() {
                    return 16;
                }
            };
        }
    }

    /**
     * Holds the model element new instances are made from and a view for it created with the
     * display styles. The view's style parent is the DrawingView around the active element, so the
     * prototype takes its styles from the target drawing.
     */
    public abstract static class PrototypeDrawingTool extends DrawingToolBase {

        protected IDrawingElementView prototypeView;
        private IDrawingElement prototype;
        private IStyles styles;

        @Override
        public IDrawingElement getPrototype() {
            return prototype;
        }

        public PrototypeDrawingTool(IDrawingElement prototype, IMeasureContext context) {
            this.prototype = prototype;
            this.styles = context.getRichView().getStyles(RichView.StyleCategory.DISPLAY);
            this.prototypeView = (IDrawingElementView) prototype.createView(null, styles);
            prototypeView.setStyleParent(ViewElement.getStyleAncestorOfType(
                    context.getRichView().getActiveElement(), DrawingView.class));
        }

        public Icon getIcon() {
            return prototype.getIcon();
        }

        @Override
        public IViewElement getPrototypeView() {
            return prototypeView;
        }

        /**
         * Toolbar controller whose tag, class and icon come from the prototype, so toolbar style
         * changes act on the prototype before anything is drawn.
         */
        public abstract class ToolbarControllerBase extends ViewElement.ToolbarController {

            public ToolbarControllerBase(ActionContext context, JToolBar oldToolbar, String name) {
                super(context, oldToolbar, name);
            }

            @Override
            protected String getTagName() {
                return prototype.getTagName();
            }

            @Override
            protected Icon createToolbarIcon() {
                return PrototypeDrawingTool.this.createToolbarIcon();
            }

            @Override
            protected String getCommonClazz() {
                return prototype.getClazz();
            }

            @Override
            protected void setClazz(String clazz) {
                // A new style class means the prototype view is created again from the same style
                // set and reattached to the same DrawingView, which must be its style parent; the
                // tool toolbar is then refreshed.
                prototype.setClazz(clazz);
                DrawingView parent = (DrawingView) prototypeView.getStyleParent();
                prototypeView = (IDrawingElementView) prototype.createView(null, styles);
                prototypeView.setStyleParent(parent);
                super.setClazz(clazz);
                parent.updateToolToolbar();
            }
        }

        @Override
        public Icon getToolIcon() {
            return prototype != null ? prototype.getIcon() : null;
        }
    }

    /**
     * Null until measure has run.
     */
    public Insets getInsets() {
        return insets;
    }

    /**
     * Freezes the current measured size; measure returns it until releaseSize is called.
     */
    public void fixSize() {
        this.fixedSize = size;
    }

    public void releaseSize() {
        this.fixedSize = null;
    }
    /**
     * Element whose bounds draw highlights in blue; finishMouseDrag clears it.
     */
    private IDrawingElementView cursor;
    /**
     * Active drawing tool; while set it gets clicks and drags first, sets the mouse cursor and
     * fills the new-element toolbar.
     */
    private DrawingTool drawingTool;
    private Size fixedSize;

    public DrawingTool getDrawingTool() {
        return drawingTool;
    }

    /**
     * Installing a tool also clears the cursor cache and requests a toolbar refresh.
     */
    public void setDrawingTool(DrawingTool tool) {
        this.drawingTool = tool;
        updateToolToolbar();
    }

    /**
     * Lists imaging devices, shows an error when there are none, and otherwise runs the scanner
     * wizard. An approved scan runs asynchronously and adds the image as a bitmap box scaled by 75
     * / resolution, so a 300 dpi scan gets 0.25. A missing native library shows an error dialog;
     * any other throwable is printed.
     */
    protected void getImageFromImagingDevice(RichView view) {
        try {
            WiaDevice[] devices = WindowsWiaInterface.getInstance().enumerateDevices();
            if (devices.length == 0) {
                MySwingUtils.showError(view,
                        "There are no WIA-compatible imaginig devices available.\r\n\r\nPlease check if your imaging device has WIA driver.");
            } else {
                final ScannerWizard wizard = new ScannerWizard(view, devices);
                if (wizard.launchModal()) {
                    wizard.doScanAsync(new RunnableArg<BufferedImage>() {

                        @Override
                        public void run(BufferedImage image) {
                            BitmapBox box = BitmapBox.createNew(image);
                            box.setScaleX(75.0 / wizard.getResolution());
                            DrawingView.this.getModel().addChild(box);
                        }
                    });
                }
            }
        } catch (UnsatisfiedLinkError e) {
            MySwingUtils.showError(view, "The imaging library is not available.");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateToolToolbar() {
        // Clearing the cache makes the hover cursor be built again from the current tool icon.
        cursorCache.clear();
        toolbarNeedsUpdate.set(true);
        RichDocEditorToolbar.update();
    }

    public void setCursor(IDrawingElementView cursor) {
        this.cursor = cursor;
    }

    /**
     * Looks up this drawing's view of the given model element; the result is cast to
     * IDrawingElementView.
     */
    public IDrawingElementView getView(IDrawingElement content) {
        IDrawingElementView view = (IDrawingElementView) ContentElement.locateView(content, this);
        return view;
    }

    /**
     * Paste adds the clipboard content as a bitmap box only when the clipboard offers exactly one
     * flavor and its data is an image; the cancel-mode key drops the drawing tool. Any exception
     * is caught and ignored, and the result is null.
     */
    @Override
    public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
        try {
            if (stroke.getType() == KeyStrokeType.PASTE) {
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable content = clip.getContents(null);
                DataFlavor[] flavors = content.getTransferDataFlavors();
                if (flavors.length != 1) {
                    return null;
                }
                Object data = content.getTransferData(flavors[0]);
                if (data instanceof BufferedImage) {
                    getModel().addChild(BitmapBox.createNew((BufferedImage) data));
                }
            } else if (stroke.getType() == KeyStrokeType.CANCEL_MODE) {
                resetDrawingTool(context);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Clears the tool field directly, refreshes the toolbar and restores the default mouse cursor.
     */
    private void resetDrawingTool(IMeasureContext context) {
        drawingTool = null;
        RichDocEditorToolbar.update();
        context.getRichView().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns <code>true<code> if this element has a toolbar.
     * 
     * @return flag.
     */
    @Override
    public boolean hasToolbar() {
        return true;
    }

    /**
     * Returns the toolbars for this element.
     * 
     * @param oldToolbars previously created toolbars.
     * @return new toolbars.
     */
    @Override
    public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
        // Expects at least two old-toolbar slots: index 0 for the drawing toolbar and index 1 for
        // the new-element toolbar. The tool refills its toolbar only when an update was requested
        // or no new-element toolbar existed yet; the flag is only consumed while a tool is set.
        ViewElement.ToolBar newElementToolbar = new NewElementToolbarController(context, oldToolbars[1]).getToolbar();
        JToolBar[] toolbars = new JToolBar[]{
                    new ToolbarController(context, oldToolbars[0]).getToolbar(), newElementToolbar
                };
        if (drawingTool != null && (toolbarNeedsUpdate.reset() || oldToolbars[1] == null)) {
            drawingTool.updateToolbar(newElementToolbar, context);
        }
        return toolbars;
    }

    /**
     * Distinct toolbar type for the tool's own controls, created by NewElementToolbarController.
     */
    public static class NewElementToolbar extends ViewElement.ToolBar {

        public NewElementToolbar(String name) {
            super(name);
        }
    }

    /**
     * Controls the new-element toolbar: its actions report the tool's prototype view as the active
     * view, so style actions change the prototype. The toolbar is visible only while a tool is
     * set, and the tool fills it itself through updateToolbar.
     */
    private class NewElementToolbarController extends ViewElement.ToolbarController {

        private Actions actions;

        public NewElementToolbarController(ActionContext context, JToolBar oldToolbar) {
            super(context, oldToolbar, "newElement");
        }

        @Override
        protected Actions getActions() {
            if (actions == null) {
                actions = new Actions(context) {

                    @Override
                    public IViewElement[] getActiveViews() {
                        IViewElement protoView = drawingTool.getPrototypeView();
                        return protoView != null ? new IViewElement[]{protoView} : new IViewElement[0];
                    }
                };
            }
            return actions;
        }

        @Override
        public void fillToolbar() {
        }

        @Override
        protected JToolBar createToolbar(String name) {
            return new NewElementToolbar(name);
        }

        @Override
        protected void updateExistingToolbar() {
        }

        @Override
        protected void updateToolbar() {
            getToolbar().setVisible(drawingTool != null);
        }
    }

    /**
     * Builds the toolbar offering colour actions for the selected elements.
     */
    public JToolBar getSelectionToolbar(ActionContext context, JToolBar oldToolbar) {
        return new SelectionToolbarController(context, oldToolbar).getToolbar();
    }

    private static class SelectionToolbarController extends ViewElement.ToolbarController {

        private Actions actions;

        public SelectionToolbarController(ActionContext context, JToolBar oldToolbar) {
            super(context, oldToolbar, "selection");
        }

        @Override
        protected Actions getActions() {
            if (actions == null) {
                actions = new Actions(context);
            }
            return actions;
        }

        @Override
        public void fillToolbar() {
            super.fillToolbar();
            toolbar.add(getActions().actionBackColor);
            toolbar.add(getActions().actionForeColor);
            toolbar.add(getActions().actionBackColor2);
            toolbar.addSeparator();
        }

        /**
         * Returns the tag shared by all active views; one null tag or two different tags give
         * null, and no active views also give null.
         */
        @Override
        protected String getTagName() {
            String tagName = null;
            for (IViewElement v : getActions().getActiveViews()) {
                String t = v.getModel().getTagName();
                if (t == null) {
                    return null;
                }
                if (tagName == null) {
                    tagName = t;
                } else if (!tagName.equals(t)) {
                    return null;
                }
            }
            return tagName;
        }
    }

    /**
     * Controls the main drawing toolbar with the creation actions. When smart shapes are still
     * loading it adds a "Loading..." label stored under a user-value key; updateExistingToolbar
     * later replaces that label with the smart shape drop-down once the shapes are loaded.
     */
    private class ToolbarController extends ViewElement.ToolbarController {

        private Actions actions;

        public ToolbarController(ActionContext context, JToolBar oldToolbar) {
            super(context, oldToolbar, "drawing");
        }

        @Override
        protected Actions getActions() {
            if (actions == null) {
                actions = new Actions(context);
            }
            return actions;
        }

        @Override
        public void fillToolbar() {
            super.fillToolbar();
            toolbar.add(new DropDownButton(getActions().shapeActions));
            toolbar.add(new DropDownButton(4, getActions().boxActions));
            toolbar.add(new DropDownButton(getActions().linkActions));
            toolbar.add(new ToolbarButton(getActions().linDimAction));
            toolbar.add(new ToolbarButton(getActions().customBoxAction));
            toolbar.add(new ToolbarButton(getActions().bitmapAction));
            toolbar.add(new ToolbarButton(getActions().transformAction));
            toolbar.add(new DropDownButton(getActions().interactiveTransformsAction));
            toolbar.add(new ToolbarButton(getActions().imagingDeviceAction));
            toolbar.add(new ToolbarButton(getActions().addSwfButtonAction));
            if (getActions().smartShapeActions != null) {
                if (getActions().smartShapeActions.length == 0) {
                    JLabel loading = new JLabel("Loading...");
                    ((ViewElement.ToolBar) toolbar).getUserValues().put("loading...", loading);
                    toolbar.add(loading);
                } else {
                    toolbar.add(new DropDownButton(getActions().smartShapeActions));
                }
            }
        }

        @Override
        protected JToolBar createToolbar(String name) {
            return super.createToolbar(name);
        }

        @Override
        protected void updateExistingToolbar() {
            super.updateExistingToolbar();
            JLabel loading = (JLabel) ((ViewElement.ToolBar) toolbar).getUserValues().get("loading...");
            if (getActions().smartShapeActions != null && getActions().smartShapeActions.length > 0 && loading != null) {
                toolbar.remove(loading);
                ((ViewElement.ToolBar) toolbar).getUserValues().remove("loading...");
                toolbar.add(new DropDownButton(getActions().smartShapeActions));
            }
        }
    }

    @Override
    public boolean canSpanPages(IMeasureContext context) {
        // A drawing is never split across pages.
        return false;
    }

    public float getUserScale(IMeasureContext context) {
        // User units per logical unit for the grid; defaults to 1, and drawGrid divides logical
        // bounds by it.
        return getStyleValue("userScale", context, 1.0f);
    }
    
    public boolean isUserFlipY(IMeasureContext context) {
        // When set, the grid's horizontal line labels show inverted values.
        return getStyleValue("userFlipY", context, false);
    }
}
