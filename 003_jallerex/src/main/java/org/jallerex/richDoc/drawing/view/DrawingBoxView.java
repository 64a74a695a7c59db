/*
 * Lays out, paints and edits one box of a drawing, which can hold one text page and is drawn as a
 * rectangle, rounded rectangle, ellipse or diamond depending on the shape style. measure caches
 * the scaled view size and the logical logSize, and the bounds, shape, location and hit-testing
 * methods read logSize, so a box must be measured before they are used; draw re-measures by itself
 * when the model size changed since then. The box's unrotated top-left is the model anchor point
 * plus a correction that depends on the anchor and pad styles and on how far the page grows the
 * box. Manipulation points resize and rotate the model with undo records, while the Actions,
 * toolbar and context menu classes and DrawingTool create boxes from a prototype and switch their
 * shape and text.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.pdfWriter.PDFGraphics2D;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingBoxShape;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.CaretResult;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.bitmap.SoftShadow;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Ellipse;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.RoundedRectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.CheckboxMenuItem;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.RadioButtonMenuItem;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

public class DrawingBoxView extends CompoundDrawingElementView {
    /**
     * Box size in logical, unscaled units from the last measure: the max of the style or model
     * size and the page size divided by the scale. getShapeBoundsUnrotated reads it, so every
     * bounds, shape and hit query depends on it.
     */
    private Size logSize;
    private Size lastModelSize; // used to detect external changes

    public DrawingBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }

    @Override
    public Size measure(double width, IMeasureContext context) {
        return measure(context);
    }

    @Override
    public Size measure(IMeasureContext context) {
        // Recomputes only after invalidateLayout has cleared size, otherwise the cached value is
        // returned. The page is measured at the model width times the scale, its size is brought
        // back to logical units, and logSize takes the max of that and getModelSize, so text
        // larger than the box grows it. Example: scale 2, model 100x50 and a page measured at
        // 200x160 give a logical page of 100x80, logSize 100x80 and size 200x160.
        if (size == null) {
            double scale = getScale();
            double width = getModel().getSize().getWidth() * scale;
            lastModelSize = getModel().getSize();
            final Size pageSize;
            if (page != null)
                pageSize = page.measure(width, context);
            else
                pageSize = Size.ZERO;
            final Size logPageSize = pageSize.scale(1 / scale);
            logSize = getModelSize(context).max(logPageSize);
            size = logSize.scale(scale);

            if (page != null) {
                HorizontalAlignment ha = getHorizontalAlignment(context);
                VerticalAlignment va = getVerticalAlignment(context);
                // Places the page inside the box by the spare room times the alignment pads.
                // Example: box width 200, page width 150 and a left pad of 0.5 put the page at x
                // 25.
                page.setLocation(new Point((size.getWidth() - pageSize.getWidth()) * ha.getLeftPad(),
                        (size.getHeight() - pageSize.getHeight()) * va.getTopPad()));
            }
        }
        return size;
    }

    private Size getModelSize(IMeasureContext context) {
        // Fixed boxWidth and boxHeight styles win over the model size; a style value of 0, which
        // is also the default, falls back to the model's width or height, each dimension on its
        // own.
        double width = getStyleValue("boxWidth", context, 0f);
        if (width == 0)
            width = getModel().getSize().getWidth();

        double height = getStyleValue("boxHeight", context, 0f);
        if (height == 0)
            height = getModel().getSize().getHeight();

        return new Size(width, height);
    }

    @Override
    public void draw(Point location, DrawContext context) {
        // Remeasures when the model size no longer equals the one captured at the last measure, so
        // a size changed elsewhere is picked up without an explicit invalidation.
        if (!getModel().getSize().equals(lastModelSize)) {
            invalidateLayout();
            measure(context);
        }

        float borderWidth = getSafeFloatStyleValue("borderWidth", context, 0.1f);

        // Bounds in device space: the logical unrotated bounds scaled by the drawing scale and
        // offset by the draw location; the page is drawn at their top-left.
        final Rectangle bounds = getShapeBoundsUnrotated(context).scale(getDrawing().getScale()).offset(location);
        final boolean sel = isSelected(context);
        final IShape2D viewShape = getViewShape(location);

        // The shadow is painted first so the background fill, the page and the border cover it.
        drawShadow(viewShape, context);

        // A box whose style parent is a clip geometry view gets no background fill and, below,
        // always the thin gray outline.
        final boolean isClipPath = getStyleParent() instanceof DrawingClipGeometryView;
        if (!isClipPath)
            fillBackground(context, viewShape.toAwt());

        if (page != null) {
            if (getParent() instanceof DrawingTransformView)
                page.draw(bounds.getTopLeft(), context.createUnoptimizedContext());
            else
                page.draw(bounds.getTopLeft(), context);
        }

        context.getGraphics().setColor(sel ? IViewElement.SELECTED_COLOR : getForeColor(context));

        final boolean beingEditted = getDrawing().isBeingEditted(context);
        // A selected box uses the selection color for both the foreground and the border,
        // replacing the borderColor style.
        Color borderColor = sel ? IViewElement.SELECTED_COLOR : getStyleValue("borderColor", context, Color.BLACK);

        // Precedence is (borderWidth == 0 && beingEditted) || isClipPath: a box without a border
        // shows a hairline only while its drawing is being edited, and a clip path shows it
        // always, overriding any width it has set.
        if (borderWidth == 0 && beingEditted || isClipPath) {
            // use thin, gray border if not set
            borderWidth = 0.01f;
            borderColor = Color.GRAY;
        }

        if (borderWidth != 0) {
            Stroke oldStroke = context.getGraphics().getStroke();
            // The exact value 0.01 selects a plain hairline stroke; any other width is built by
            // createStroke from the borderWidth style at the view scale.
            if (borderWidth == 0.01f) {
                context.getGraphics().setStroke(new BasicStroke(borderWidth));
            } else {
                context.getGraphics().setStroke(
                        createStroke(getScale(), "borderWidth", 0, 2, context));
            }
            Shape tightBounds = viewShape.toAwt();
            context.getGraphics().setColor(borderColor);
            // A fully transparent border color skips the outline, though the stroke is still
            // swapped and restored. When printing the shape goes straight to Graphics2D.draw; on
            // screen it goes through GrUtils.drawShape.
            if (borderColor.getAlpha() > 0) {
                if (context.isPrinting())
                    context.getGraphics().draw(tightBounds);
                else
                    GrUtils.drawShape(context.getGraphics(), tightBounds);
            }
            context.getGraphics().setStroke(oldStroke);
        }

        //draw origin crosses
        if (beingEditted) {
            Stroke oldStroke = context.getGraphics().getStroke();
            context.getGraphics().setStroke(new BasicStroke(0.1f));
            context.getGraphics().setColor(Color.GRAY);
            Rectangle b = getShapeBoundsUnrotated(context).scale(getDrawing().getScale()).move(location);
            for (Point p : b.getPoints()) {
                drawCross(context.getGraphics(), p);
            }
            drawCross(context.getGraphics(), b.getCenter());
            context.getGraphics().setStroke(oldStroke);
        }
    }

    private void drawShadow(IShape2D viewShape, DrawContext context) {
        // An intensity of 0, the default, turns the shadow off before any other style is read.
        float intensity = getStyleValue("shadowIntensity", context, 0f);
        if (intensity == 0)
            return;

        double scale = getScale();

        boolean pdf = context.getGraphics() instanceof PDFGraphics2D;
        // On PDF output the fragments are requested at twice the resolution (mag 2) and drawn back
        // at 1/mag scale, and the intensity is halved.
        int mag = pdf ? 2 : 1;

        Shape oldClip = null;
        boolean clipped = false;
        if (pdf) {
            intensity /= 2;
        } else {
            Color backColor = getBackColor(context);
            // With a background that is not fully opaque, the graphics is clipped to an even-odd
            // path of the bounding box inflated by 10 * scale and the shape itself; the shape's
            // interior becomes a hole, so the shadow does not show through the fill.
            if (backColor.getAlpha() != 255) {
                GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                p.append(viewShape.getBoundingRect(false).inflate(10 * scale, 10 * scale).toAwt(), false);
                p.append(viewShape.toAwt(), false);
                clipped = true;
                oldClip = context.getGraphics().getClip();
                context.getGraphics().clip(p);
            }
        }

        Color color = getStyleValue("shadowColor", context, Color.BLACK);

        // The fragment layout is chosen by the runtime class of the view shape; any shape not
        // matched here uses the generic fragment built from the shape itself.
        if (viewShape instanceof Rectangle)
            drawRectangleShadow((Rectangle) viewShape, context, intensity, color, mag);
        else if (viewShape instanceof RoundedRectangle)
            drawRoundedRectangleShadow((RoundedRectangle) viewShape, context, intensity, color, mag);
        else if (viewShape instanceof Ellipse)
            drawEllipseShadow((Ellipse) viewShape, context, intensity, color, mag);
        else
            drawGenericShadow(viewShape, context, intensity, color, mag);

        // clip() intersects with the existing clip, so the clip saved before it is put back as it
        // was.
        if (clipped)
            context.getGraphics().setClip(oldClip);
    }

    private void drawRoundedRectangleShadow(RoundedRectangle r, DrawContext context, float intensity, Color color, int mag) {
        double scale = getScale();

        // Radius and offsets are style values times the scale, rounded to whole units; the radius
        // is then capped at half the smaller side. Example: shadowRadius 0.5 at scale 10 gives rad
        // 5, but a 40x8 rectangle caps it at 4.
        int rad = MathUtils.round(getStyleValue("shadowRadius", context, 0.5f) * scale);
        double offX = MathUtils.round(getStyleValue("shadowOffsetX", context, 0.2f) * scale);
        double offY = MathUtils.round(getStyleValue("shadowOffsetY", context, 0.2f) * scale);
        if (rad > Math.min(r.getWidth(), r.getHeight()) / 2)
            rad = MathUtils.floor(Math.min(r.getWidth(), r.getHeight()) / 2);
        int mrad = rad * mag;

        // Only the bottom and right edge strips and the bottom-right, top-right and bottom-left
        // corners are drawn here, and the corner fragments receive the corner radii times mag so
        // they follow the rounding.
        int cX = MathUtils.round(r.getRadii().getWidth());
        int cY = MathUtils.round(r.getRadii().getHeight());

        // The bottom strip covers what is left between the rounded corners and the shadow radius
        // at both ends, and is drawn only when that length, width - 2 * rad - 2 * cX, is positive.
        // The x scale factor given to createTransform is that length itself.
        if (r.getWidth() - 2 * cX > 2 * rad)
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottom, color)),
                    createTransform(r.getLeft() + offX + rad + cX, r.getBottom() + offY - rad, r.getWidth() - 2 * rad - 2 * cX, 1f / mag), null);
        // Same rule vertically for the right strip: it is drawn only when height - 2 * rad - 2 *
        // cY is positive, and that length is the y scale factor.
        if (r.getHeight() - 2 * cY > 2 * rad)
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.right, color)),
                    createTransform(r.getRight() + offX - rad, r.getTop() + offY + rad + cY, 1f / mag, r.getHeight() - 2 * rad - 2 * cY), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottomRight, cX * mag, cY * mag, color)),
                createTransform(r.getRight() + offX - rad - cX, r.getBottom() + offY - rad - cY, 1f / mag, 1f / mag), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.topRight, cX * mag, cY * mag, color)),
                createTransform(r.getRight() + offX - rad - cX, r.getTop() + offY - rad, 1f / mag, 1f / mag), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottomLeft, cX * mag, cY * mag, color)),
                createTransform(r.getLeft() + offX - rad, r.getBottom() + offY - rad - cY, 1f / mag, 1f / mag), null);
    }


    private void drawEllipseShadow(Ellipse ellipse, DrawContext context, float intensity, Color color, int mag) {
        double scale = getScale();

        // The radius is not capped by the ellipse size here, unlike the rectangle layouts.
        int rad = MathUtils.round(getStyleValue("shadowRadius", context, 0.5f) * scale);
        double offX = MathUtils.round(getStyleValue("shadowOffsetX", context, 0.2f) * scale);
        double offY = MathUtils.round(getStyleValue("shadowOffsetY", context, 0.2f) * scale);
        int mrad = rad * mag;

        int cX = MathUtils.round(ellipse.getRadii().getWidth());
        int cY = MathUtils.round(ellipse.getRadii().getHeight());
        // One ellipse fragment sized by the radii times mag. It is placed at right minus twice the
        // x radius, which is the left edge for an ellipse whose width is twice that radius, then
        // moved by the offset and back by rad; the same holds vertically.
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.ellipse, mag * cX, mag * cY, color)),
                createTransform(ellipse.getRight() + offX - rad - 2 * cX, ellipse.getBottom() + offY - rad - 2 * cY, 1f / mag, 1f / mag), null);
    }

    private void drawGenericShadow(IShape2D viewShape, DrawContext context, float intensity, Color color, int mag) {
        double scale = getScale();

        int rad = MathUtils.round(getStyleValue("shadowRadius", context, 0.5f) * scale);
        double offX = MathUtils.round(getStyleValue("shadowOffsetX", context, 0.2f) * scale);
        double offY = MathUtils.round(getStyleValue("shadowOffsetY", context, 0.2f) * scale);
        int mrad = rad * mag;

        Rectangle bounds = viewShape.getBoundingRect(false);
        int wX = MathUtils.round(bounds.getWidth());
        int wY = MathUtils.round(bounds.getHeight());

        // The shape, moved so that its bounding box starts at the origin, is part of the fragment
        // key. The image origin is the bounds' right minus the rounded width, which is the left
        // edge up to rounding, plus the offset, minus rad.
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.generic, viewShape.move(bounds.getTopLeft().neg()), color)),
                createTransform(bounds.getRight() + offX - rad - wX, bounds.getBottom() + offY - rad - wY, 1f / mag, 1f / mag), null);
    }

    private void drawRectangleShadow(Rectangle r, DrawContext context, float intensity, Color color, int mag) {
        double scale = getScale();

        // Radius and offsets are computed and capped as for the rounded rectangle.
        int rad = MathUtils.round(getStyleValue("shadowRadius", context, 0.5f) * scale);
        double offX = MathUtils.round(getStyleValue("shadowOffsetX", context, 0.2f) * scale);
        double offY = MathUtils.round(getStyleValue("shadowOffsetY", context, 0.2f) * scale);
        if (rad > Math.min(r.getWidth(), r.getHeight()) / 2)
            rad = MathUtils.floor(Math.min(r.getWidth(), r.getHeight()) / 2);
        int mrad = rad * mag;

        // All four edge strips and all four corners are drawn. Strips are skipped when the side is
        // not longer than 2 * rad, leaving only the corners. Example: rad 5 and a 40x30 rectangle
        // give top and bottom strips 30 units long starting at left + offX + 5, and side strips 20
        // units long starting at top + offY + 5.
        if (r.getWidth() > 2 * rad) {
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottom, color)),
                    createTransform(r.getLeft() + offX + rad, r.getBottom() + offY - rad, r.getWidth() - 2 * rad, 1f / mag), null);
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.top, color)),
                    createTransform(r.getLeft() + offX + rad, r.getTop() + offY - rad, r.getWidth() - 2 * rad, 1f / mag), null);
        }
        if (r.getHeight() > 2 * rad) {
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.right, color)),
                    createTransform(r.getRight() + offX - rad, r.getTop() + offY + rad, 1f / mag, r.getHeight() - 2 * rad), null);
            context.getGraphics().drawImage(
                    SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.left, color)),
                    createTransform(r.getLeft() + offX - rad, r.getTop() + offY + rad, 1f / mag, r.getHeight() - 2 * rad), null);
        }
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottomRight, color)),
                createTransform(r.getRight() + offX - rad, r.getBottom() + offY - rad, 1f / mag, 1f / mag), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.topRight, color)),
                createTransform(r.getRight() + offX - rad, r.getTop() + offY - rad, 1f / mag, 1f / mag), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.bottomLeft, color)),
                createTransform(r.getLeft() + offX - rad, r.getBottom() + offY - rad, 1f / mag, 1f / mag), null);
        context.getGraphics().drawImage(
                SoftShadow.getShadowFragment(new SoftShadow.ShadowKey(intensity, mrad, SoftShadow.Fragment.topLeft, color)),
                createTransform(r.getLeft() + offX - rad, r.getTop() + offY - rad, 1f / mag, 1f / mag), null);
    }

    private AffineTransform createTransform(double x, double y, double sx, double sy) {
        // Translates before scaling, so the image's origin lands at (x, y) and its pixels are
        // scaled from there; the scale step is left out only when both factors are 1. A factor of
        // 1/mag shrinks a double-resolution PDF fragment back to its nominal size.
        AffineTransform t = new AffineTransform();
        t.translate(x, y);
        if (sx != 1 || sy != 1)
            t.scale(sx, sy);
        return t;
    }

    private Vector getCorrectionVector(IMeasureContext context) {
        // Offset from the model anchor point to the box's unrotated top-left in logical units.
        // getShape, getLocation and the manipulation points call it with a null context.
        double scale = getScale();
        // Uses the page size cached by the page's last measure, or zero when there is no page or
        // it has not been measured yet.
        final Size logPageSize = page != null && page.getSize() != null ? page.getSize().scale(1 / scale) : Size.ZERO;
        final Size modelSize = getModelSize(context);
        final Size actualSize = modelSize.max(logPageSize);

        Anchor anchor = getStyleValue("anchor", context, Anchor.topLeft);
        // The pad style, which defaults to the anchor, decides where growth beyond the model size
        // goes: a pad of 0 adds no shift, so the box grows right and down, while a pad of 1 shifts
        // it back by the whole growth, so it grows up and left.
        Anchor pad = getStyleValue("pad", context, anchor);
        Vector vector = modelSize.minus(actualSize).getVector().scale(pad.getPad());
        // The result is the sum of the growth shift and the anchor offset, which is minus
        // modelSize times the anchor pad. Example: with model 100x50, page 100x80 and both
        // pads (0.5, 0.5), the growth shift is (0, -15), the anchor offset is (-50, -25), and the
        // result is (-50, -40).
        vector = vector.plus(modelSize.getVector().scale(anchor.getPad()).neg());
        return vector;
    }

    @Override
    public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
        // includeCtrl is not used. With a rotation, the unrotated shape is rotated by theta about
        // the center of the unrotated bounds and its bounding box is returned, which can be larger
        // than logSize.
        Rectangle r = getShapeBoundsUnrotated(context);
        IShape2D s = getShapeUnrotated(context);
        double theta = getModel().getTheta();
        if (theta != 0)
            r = s.rotate(r.getCenter(), theta).getBoundingRect(false);
        return r;
    }

    public Rectangle getShapeBoundsUnrotated(IMeasureContext context) {
        // Anchor point plus correction, sized by logSize from the last measure, so measure has to
        // run before any bounds are asked for.
        return new Rectangle(getModel().getAnchorPoint().plus(getCorrectionVector(context)), logSize);
    }

    protected IShape2D getViewShape(Point location) {
        // Device-space shape: the rotated logical shape scaled by the drawing scale and moved to
        // the draw location.
        return getShape().scale(getDrawing().getScale()).move(location);
    }

    @Override
    public IShape2D getShape() {
        // The shape is built with a null context and rotated by the model's theta about the center
        // of its own bounding rect.
        IShape2D shape = getShapeUnrotated(null);
        if (getModel().getTheta() != 0)
            shape = shape.rotate(shape.getBoundingRect(false).getCenter(), getModel().getTheta());
        return shape;
    }

    private IShape2D getShapeUnrotated(IMeasureContext context) {
        Rectangle bounds = getShapeBoundsUnrotated(context);
        // The shape style defaults to box. Rounded corners come from the corner style, default 1;
        // the diamond joins the top, right, bottom and left points of the bounds; any value not
        // listed falls back to the plain rectangle.
        DrawingBoxShape shape = getStyleValue("shape", context, DrawingBoxShape.box);
        switch (shape) {
            case rounded:
                return new RoundedRectangle(bounds, getSafeFloatStyleValue("corner", context, 1f));
            case ellipse:
                return new Ellipse(bounds);
            case diamond:
                return new PolyLine(true, bounds.getTopPoint(), bounds.getRightPoint(), bounds.getBottomPoint(), bounds.getLeftPoint());
            case box:
            default:
                return bounds;
        }
    }

    @Override
    public Point getLocation() {
        // Position relative to the drawing: the logical top-left minus the drawing's top-left,
        // times the drawing scale. Example: top-left (30, 20), drawing top-left (10, 10) and scale
        // 2 give (40, 20).
        return getModel().getAnchorPoint().plus(getCorrectionVector(null)).minus(getDrawing().getTopLeft()).scale(getDrawing().getScale());
    }

    @Override
    public IManipulationPoint[] getManipulationPoints() {
        // Auto-sized boxes get one width handle; other boxes get four corner resize handles unless
        // both boxWidth and boxHeight styles fix their size. A rotation handle is added unless the
        // box is a circle, and gradient handles last.
        ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
        if (autoSize(null)) {
            list.add(new ManipulationPoint(getModel(), IManipulationPoint.PointType.CTRL_POINT) {
                @Override
                public Point getLocation() {
                    // Sits at the anchor point shifted right by the model width; it does not use
                    // the correction vector or the rotation.
                    return getModel().getAnchorPoint().plus(getModel().getSize().getWidth(), 0);
                }

                @Override
                public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
                    // Only the width changes: the snapped x minus the anchor x. The layout is
                    // redone at once, so logSize picks up the page height at the new width.
                    getModel().setWidth(Drawing.truncate(location, smooth, snapPoint).getX() - getModel().getAnchorPoint().getX());
                    invalidateLayout();
                    measure(context);
                }
            });
        } else if (!isFixedSize())
            addResizePoints(list);
        if (!isCircle())
            list.add(new ManipulationPoint(getModel(), IManipulationPoint.PointType.CTRL_POINT2) {
                // Angle at drag start, kept for the undo record.
                private double oldTheta;

                @Override
                public Point getLocation() {
                    Rectangle rect = getShapeBoundsUnrotated(null);
                    // At the middle of the right edge of the unrotated bounds, turned with the box
                    // about its center, so at theta 0 it lies straight right of the center.
                    return rect.getRightEdge().getPoint(0.5).rotate(rect.getCenter(), getModel().getTheta());
                }

                @Override
                public void dragStarted() {
                    oldTheta = getModel().getTheta();
                }

                @Override
                protected UndoRecord createUndoRecord() {
                    // The new angle is read when the record is created, after the drag, so undo
                    // and redo switch between the angles before and after the drag.
                    final double newTheta = getModel().getTheta();
                    return new AbstractUndoRecord("Rotate") {
                        @Override
                        public void undo() {
                            getModel().setTheta(oldTheta);
                        }

                        @Override
                        public void redo() {
                            getModel().setTheta(newTheta);
                        }
                    };
                }

                @Override
                public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
                    Point center = getShapeBoundsUnrotated(context).getCenter();
                    // atan2 returns radians from -pi to pi measured from the positive x axis,
                    // which is where the handle sits at theta 0, so the handle follows the pointer
                    // around the center of the unrotated bounds.
                    double theta = Math.atan2(location.getY() - center.getY(), location.getX() - center.getX());
                    // snap to 15 degree steps
                    getModel().setTheta(smooth ? theta : MathUtils.truncate(theta, 0.2617993877991494));
                }
            });
        maybeAddGradientManipPoints(list);
        return list.toArray(new IManipulationPoint[list.size()]);
    }

    /**
     * Corner handle whose x and y, each 0 or 1, choose the horizontal and vertical side it moves.
     * A drag rewrites model size and anchor point together, using the anchor style to decide which
     * side stays in place.
     */
    private class ResizeManipulationPoint extends ManipulationPoint {

        private Size oldSize;
        private Point oldPoint;
        /**
         * Handle position per axis as passed by addResizePoints; each is compared directly with
         * the anchor pad's dx or dy.
         */
        private int x, y;

        public ResizeManipulationPoint(DrawingBox model, int x, int y) {
            super(model, IManipulationPoint.PointType.POINT);
            this.x = x;
            this.y = y;
        }

        @Override
        public void dragStarted() {
            // This captures the model size, which undo later writes back into the model.
            oldSize = getModel().getSize();
            oldPoint = getModel().getAnchorPoint();
        }

        @Override
        protected UndoRecord createUndoRecord() {
            // Reads size and anchor after the drag; undo and redo write both back and fire a
            // change so the views update.
            final Size newSize = getModel().getSize();
            final Point newPoint = getModel().getAnchorPoint();
            return new AbstractUndoRecord("Resize") {

                @Override
                public void undo() {
                    getModel().setSize(oldSize);
                    getModel().setAnchorPoint(oldPoint);
                    getModel().fireChange();
                }

                @Override
                public void redo() {
                    getModel().setSize(newSize);
                    getModel().setAnchorPoint(newPoint);
                    getModel().fireChange();
                }

                @Override
                public String toString() {
                    // Describes the record as the old rectangle, an arrow and the new rectangle.
                    return new Rectangle(oldPoint, oldSize) + " -> " + new Rectangle(newPoint, newSize);
                }
            };
        }

        @Override
        public Point getLocation() {
            // Uses the model size instead of logSize, so the handles stay on the model rectangle
            // even when text has grown the box; with a rotation the point is turned about that
            // rectangle's center.
            final Rectangle bounds = new Rectangle(getModel().getAnchorPoint().plus(getCorrectionVector(null)), getModel().getSize());

            Point point = bounds.getPoint(new Size(x, y));
            if (getModel().getTheta() != 0)
                point = point.rotate(bounds.getCenter(), getModel().getTheta());
            return point;
        }

        @Override
        public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
            double width = getModel().getSize().getWidth();
            double height = getModel().getSize().getHeight();
            double anchorX = getModel().getAnchorPoint().getX();
            double anchorY = getModel().getAnchorPoint().getY();
            // The anchor style tells which side is fixed: its pad's dx and dy are compared with
            // this handle's x and y.
            Anchor anchor = getStyleValue("anchor", context, Anchor.topLeft);

            // Cursor coordinates go through Drawing.truncate with the smooth flag; the snap point
            // is not used.
            double cursorX = Drawing.truncate(location.getX(), smooth);
            double cursorY = Drawing.truncate(location.getY(), smooth);

            width = getSize(x, anchor.getPad().getDx(), width, cursorX, anchorX);
            height = getSize(y, anchor.getPad().getDy(), height, cursorY, anchorY);

            // When the handle is on the anchor's side, the anchor itself moves to the cursor, so
            // the opposite side keeps its place.
            if (anchor.getPad().getDx() == x)
                anchorX = cursorX;
            if (anchor.getPad().getDy() == y)
                anchorY = cursorY;

            // ctrl makes the box square by copying the width into the height; the anchor is not
            // adjusted for it.
            if (ctrl)
                height = width;

            getModel().setSize(new Size(width, height));
            getModel().setAnchorPoint(new Point(anchorX, anchorY));
        }

        private double getSize(int manipPointType, double anchorType, double oldSize, double cursorPos, double oldAnchor) {
            // Three cases by where the anchor is relative to the handle. Same side: the size
            // changes by how far the cursor passes the anchor; anchor x 10, width 50, left handle
            // dragged to 4 gives 56. Opposite side: the size is the anchor-to-cursor distance;
            // anchor 10 on the left and the right handle at 70 give 60. Otherwise, as with a
            // centred pad, it is twice that distance; anchor 35 and the left handle at 20 give 30.
            if (manipPointType == anchorType) {
                double diff = oldAnchor - cursorPos;
                return manipPointType == 0 ? oldSize + diff : oldSize - diff;
            } else if (1 - manipPointType == anchorType) {
                double diff = oldAnchor - cursorPos;
                return manipPointType == 0 ? diff : -diff;
            } else {
                double diff = 2 * (oldAnchor - cursorPos);
                return manipPointType == 0 ? diff : -diff;
            }
        }
    }

    private void addResizePoints(ArrayList<IManipulationPoint> list) {
        // One handle for each combination of x and y in {0, 1}.
        list.add(new ResizeManipulationPoint(getModel(), 0, 0));
        list.add(new ResizeManipulationPoint(getModel(), 0, 1));
        list.add(new ResizeManipulationPoint(getModel(), 1, 0));
        list.add(new ResizeManipulationPoint(getModel(), 1, 1));
    }

    private boolean isCircle() {
        Size size = getSize();
        // Uses getSize() rather than the model size, equal within 1e-10, and requires the ellipse
        // shape style; such a box gets no rotation handle.
        return MathUtils.equals(size.getWidth(), size.getHeight(), 1e-10) && getStyleValue("shape", null, DrawingBoxShape.box) == DrawingBoxShape.ellipse;
    }

    private boolean isFixedSize() {
        // Both styles must be non-zero; one fixed dimension alone still leaves the resize handles.
        // DrawingTool uses it to decide whether a plain click creates a box.
        return getStyleValue("boxWidth", null, 0f) != 0 && getStyleValue("boxHeight", null, 0f) != 0;
    }

    @Override
    public boolean isRectangular() {
        // Reports true for every shape style, including ellipse and diamond.
        return true;
    }

    @Override
    public DrawingBox getModel() {
        return (DrawingBox) super.getModel();
    }

    public boolean autoSize(IMeasureContext context) {
        // Only a style value equal to Boolean.TRUE counts; a missing or null value means false.
        return Boolean.TRUE.equals(getStyleValue("autoSize", context));
    }

    @Override
    public IDrawingElementView contains(Point point, IMeasureContext context) {
        // A box is not hit at all unless the context is editable or the box is interactive.
        // Interactive boxes are hit anywhere inside the filled shape; boxes that are only editable
        // are hit within MAX_DISTANCE of the shape. The point is tested against the rotated shape
        // scaled by the view scale.
        boolean editable = context.isEditable();
        boolean interactive = isInteractive();
        if (!editable && !interactive)
            return null;
        IShape2D logShape = getShape().scale(getScale());
        if (interactive)
            return logShape.toAwt().contains(point.getX(), point.getY()) ? this : null;
        else
            return logShape.distance(point) < MAX_DISTANCE ? this : null;
    }

    @Override
    public void invalidateLayout() {
        // Clearing size makes the next measure recompute size, logSize and the page location; the
        // page is invalidated too so its content is laid out again.
        size = null;
        if (page != null)
            page.invalidateLayout();
    }

    @Override
    public IViewElement findElementAtLocation(Point location, IMeasureContext context) {
        // Box bounds relative to the drawing's top-left, in view units. Points within 5 units of
        // the edges are excluded, and the location is then made box-local for the page.
        Rectangle bounds = getShapeBoundsUnrotated(context).offset(getDrawing().getTopLeft().neg()).scale(getDrawing().getScale());
        final Rectangle deflated = bounds.deflate(5, 5);
        if (!deflated.contains(location))
            return null;
        location = location.minus(bounds.getTopLeft());

        boolean interactive = isInteractive();
        boolean editable = context.isEditable();
        if (!editable && !interactive)
            return null;
        // Only elements inside the page are returned; the box itself is never returned from here.
        if (page != null) {
            IViewElement view = page.findElementAtLocation(location, context);
            if (view != null)
                return view;
        }
        return null;
    }

    @Override
    public CaretResult findCaret(final Point location, IMeasureContext context) {
        if (page == null)
            return null;
        // The box's top-left relative to the drawing, scaled, is subtracted to give the page a
        // box-local point; without a page there is no caret.
        Point correction = getShapeBoundsUnrotated(context).getTopLeft().minus(getDrawing().getTopLeft()).scale(getDrawing().getScale());
        return page.findCaret(location.minus(correction), context);
    }

    @Override
    public IShape2D getClipShape() {
        return getShape();
    }

    /**
     * Each controller builds its own set; shapeActions is indexed by DrawingBoxShape ordinal.
     */
    private static class Actions extends DrawingElementView.Actions {
        protected Action actionHasText;
        protected Action shapeActions[] = new Action[DrawingBoxShape.values().length];

        public Actions(ActionContext context) {
            super(context);
            build();
        }

        @Override
        protected Class<? extends IViewElement> getHostClass() {
            return DrawingBoxView.class;
        }

        private DrawingBoxView getBoxView(boolean prototype) {
            final DrawingBoxView boxView;
            // For prototype events the first active view is used, which the Actions made in
            // DrawingTool.updateToolbar return as prototypeView; otherwise the active
            // DrawingBoxView.
            if (prototype)
                boxView = (DrawingBoxView) getActiveViews()[0];
            else
                boxView = getActiveView(DrawingBoxView.class);
            return boxView;
        }

        private void build() {
            actionHasText = new MyAbstractAction(s("hasText"),
                    ResourceManager.getIcon("boxHasText.png", getClass()),
                    s("hasTextHint")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final DrawingView drawing = getActiveView(DrawingView.class);
                    boolean prototype = isPrototype(e);
                    DrawingBoxView boxView = getBoxView(prototype);
                    // Toggles text: with no children a new page is added, the view re-laid and the
                    // selection set to its first word; otherwise the first child is removed, the
                    // box itself selected and focus returned to the rich view. The tool toolbar is
                    // refreshed either way.
                    if (boxView.getModel().getChildCount() == 0) {
                        boxView.getModel().addChild(Page.createNewPage("page", "text"));
                        boxView.invalidateContent(context, true);
                        context.getRichView().setSelection(boxView.findFirstWord());
                    } else {
                        boxView.getModel().removeChild(0);
                        context.getRichView().setSelectedElements(boxView);
                        context.getRichView().requestFocus();
                    }
                    drawing.updateToolToolbar();
                }
            };
            // One action per shape, stored at its ordinal so toolbar and menu items can be matched
            // to the model's shape by index.
            for (final DrawingBoxShape shape : DrawingBoxShape.values()) {
                String title = shape.getTitle(getLocale());
                shapeActions[shape.ordinal()] = new MyAbstractAction(title,
                        shape.getIcon(),
                        s("setBoxShapeHint", title)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        boolean prototype = isPrototype(e);
                        DrawingBoxView boxView = getBoxView(prototype);
                        boxView.getModel().setShape(shape);
                        // A prototype change only refreshes the tool toolbar; a change to a real
                        // box notifies the rich view that the active elements changed.
                        if (prototype)
                            getActiveView(DrawingView.class).updateToolToolbar();
                        else
                            context.getRichView().fireActiveElementsChanged();
                    }
                };
            }
        }
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbar) {
        return new JToolBar[]{new ToolbarController(context, oldToolbar[0]).getToolbar()};
    }

    private static class ToolBar extends DrawingElementView.ToolBar {
        public ToolbarButton buttonHasText;
        public ToolbarButton[] shapeButtons = new ToolbarButton[DrawingBoxShape.values().length];

        public ToolBar(String name) {
            super(name);
        }

        public void update(Actions actions, DrawingBoxView view) {
            super.update(actions, view);
            // Syncs button states with the model: text pressed when the box has children, and only
            // the shape button whose index equals the shape's ordinal pressed.
            buttonHasText.setSelected(view.getModel().getChildCount() > 0);
            for (int i = 0; i < shapeButtons.length; i++) {
                shapeButtons[i].setSelected(view.getModel().getShape().ordinal() == i);
            }
        }
    }

    private class ToolbarController extends DrawingElementView.ToolbarController {
        private Actions actions;

        public ToolbarController(ActionContext context, JToolBar oldToolbar) {
            super(context, oldToolbar, "box");
        }

        @Override
        protected Actions getActions() {
            // Actions are created on first use and kept for the life of the controller.
            if (actions == null)
                actions = new Actions(context);
            return actions;
        }

        @Override
        protected JToolBar createToolbar(String name) {
            return new ToolBar(name);
        }

        @Override
        protected void updateExistingToolbar() {
            super.updateExistingToolbar();
            // After the base update, refreshes the box-specific buttons on the toolbar that is
            // already shown.
            getToolbar().update(getActions(), DrawingBoxView.this);
        }

        @Override
        public ToolBar getToolbar() {
            return (ToolBar) toolbar;
        }

        @Override
        public void fillToolbar() {
            super.fillToolbar();
            toolbar.addSeparator();
            toolbar.add(new ToolbarButton(getActions().actionBackColor));
            toolbar.add(new ToolbarButton(getActions().actionForeColor));
            toolbar.add(new ToolbarButton(getActions().actionBackColor2));
            toolbar.add(new ToolbarButton(getActions().actionBorderColor));
            toolbar.addSeparator();
            for (int i = 0; i < getActions().shapeActions.length; i++) {
                // Each shape button is stored in the toolbar's array so update can toggle it
                // later; it starts pressed when it matches the model's current shape.
                toolbar.add(getToolbar().shapeButtons[i] = new ToolbarButton(getActions().shapeActions[i], i == getModel().getShape().ordinal()));
            }
            toolbar.addSeparator();
            // actions is read as a field; the getActions() calls above have already created it.
            toolbar.add(getToolbar().buttonHasText = new ToolbarButton(actions.actionHasText, getModel().hasText()));
            addVerticalAlignmentButtons(getVerticalAlignment(context));
            addHorizontalAlignmentButtons(getHorizontalAlignment(context));
        }
    }

    private class ContextMenuController extends DrawingElementView.ContextMenuController {
        private Actions actions;

        public ContextMenuController(ActionContext context) {
            super(context);
        }

        @Override
        protected Actions getActions() {
            if (actions == null)
                actions = new Actions(context);
            return actions;
        }

        @Override
        protected void createMenu() {
            super.createMenu();

            menu.add(new JSeparator());
            menu.add(new MenuTitle(s("box")));

            // The check state is read from the model when the menu is built; choosing the item
            // flips the model's auto layout flag.
            final JCheckBoxMenuItem menuAutoLayout = new JCheckBoxMenuItem(new AbstractAction("Auto Layout") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getModel().setAutoLayout(!getModel().isAutoLayout());
                }
            });
            menuAutoLayout.setSelected(getModel().isAutoLayout());
            menu.add(menuAutoLayout);

            // The text checkbox and the shape radio items also take their initial state from the
            // model.
            menu.add(new CheckboxMenuItem(getActions().actionHasText, getModel().getChildCount() > 0));
            for (int i = 0; i < getActions().shapeActions.length; i++) {
                menu.add(new RadioButtonMenuItem(getActions().shapeActions[i], getModel().getShape().ordinal() == i));
            }
        }
    }

    @Override
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
        return new ContextMenuController(context).getContextMenu();
    }

    @Override
    public String toString() {
        return "[v]" + getModel().toString();
    }

    /**
     * Creates boxes from a prototype: the first move of a drag adds a clone and every move resizes
     * it, a click adds one only for fixed-size prototypes, and finishMouseDrag closes the current
     * instance.
     */
    public static class DrawingTool extends DrawingView.PrototypeDrawingTool {
        private DrawingBox prototype;
        private DrawingBox instance;

        public DrawingTool(DrawingBox prototype, IMeasureContext context) {
            super(prototype, context);
            this.prototype = prototype;
        }

        @Override
        public DrawingBox getInstance() {
            return instance;
        }

        @Override
        public boolean processMouseDrag(Point dragStart, Point point, DrawContext context, boolean smooth, boolean ctrl, SnapPoint snap) {
            DrawingView drawing = getDrawing(context);
            if (instance == null) {
                // fixSize and releaseSize bracket the insertion of the clone, which is anchored at
                // the snapped drag start and selected.
                drawing.fixSize();
                instance = CloneContext.clone(prototype);
                instance.setAnchorPoint(Drawing.truncate(dragStart, smooth, snap));
                drawing.getModel().addChild(instance);
                context.getRichView().setSelectedElements(instance.locateView(drawing));
                drawing.releaseSize();
            }
            // The size is the snapped cursor minus the anchor, raised to at least 0.1 in each
            // dimension, so dragging up or left leaves a thin box instead of a negative one.
            // Example: anchor (10, 10) and cursor (40, 5) give 30 x 0.1.
            instance.setSize(new Size(Drawing.truncate(point, smooth, snap).diff(instance.getAnchorPoint())).max(new Size(0.1, 0.1))); // prevents from width = 0
            // The view is looked up again on each move, invalidated and measured before the
            // drawing repaints.
            DrawingBoxView view = (DrawingBoxView) instance.locateView(drawing);
            view.invalidateLayout();
            view.measure(context);   // update size
            drawing.repaint(context, true);
            return true;
        }

        @Override
        public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
            DrawingBox clone = CloneContext.clone(prototype);
            final DrawingView drawing = getDrawing(context);
            // A view of the clone is built only to read its styles; when both box dimensions are
            // fixed the clone is added at the click point without snapping and selected, otherwise
            // nothing is added and instance is cleared.
            DrawingBoxView view = (DrawingBoxView) clone.createView(drawing, context.getRichView().getStyles(RichView.StyleCategory.DISPLAY));
            if (view.isFixedSize()) {
                instance = clone;
                instance.setAnchorPoint(Drawing.truncate(point, false, null));
                drawing.getModel().addChild(instance);
                context.getRichView().setSelectedElements(instance.locateView(drawing));
            } else
                instance = null;
            return true;
        }

        @Override
        public void finishMouseDrag(DrawContext context) {
            // Fires one change for the finished box and drops it, so the next drag starts a new
            // clone.
            if (instance != null) {
                instance.fireChange();
                instance = null;
            }
        }

        @Override
        public void updateToolbar(ViewElement.ToolBar toolbar, ActionContext context) {
            // Rebuilds the tool toolbar from scratch; the button states come from the prototype
            // instead of a placed box.
            toolbar.removeAll();
            new ToolbarControllerBase(context, toolbar, "New Box") {
                private Actions actions;

                @Override
                public void fillToolbar() {
                    super.fillToolbar();

                    toolbar.add(new ToolbarButton(getActions().actionBackColor));
                    toolbar.add(new ToolbarButton(getActions().actionForeColor));
                    toolbar.add(new ToolbarButton(getActions().actionBackColor2));
                    toolbar.add(new ToolbarButton(getActions().actionBorderColor));
                    toolbar.addSeparator();
                    for (int i = 0; i < getActions().shapeActions.length; i++) {
                        toolbar.add(new ToolbarButton(getActions().shapeActions[i], i == prototype.getShape().ordinal()));
                    }
                    toolbar.addSeparator();
                    // actions is read as a field; the getActions() calls above have already
                    // created it.
                    toolbar.add(new ToolbarButton(actions.actionHasText, prototype.hasText()));
                }

                @Override
                protected Actions getActions() {
                    // The overridden getActiveViews makes each action that reads the active views
                    // work on prototypeView.
                    if (actions == null)
                        actions = new Actions(context) {
                            @Override
                            public IViewElement[] getActiveViews() {
                                return new IViewElement[]{prototypeView};
                            }
                        };
                    return actions;
                }
            }.fillToolbar();
        }
    }
}
