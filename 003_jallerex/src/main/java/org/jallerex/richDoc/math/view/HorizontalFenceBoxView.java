package org.jallerex.richDoc.math.view;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;

import org.jallerex.richDoc.math.model.HorizontalFenceBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.GrUtils;

/**
 * Stacks three children vertically (top, body, bottom) with a horizontal fence glyph above and
 * below the body; every part is centred on the widest one.
 */
public class HorizontalFenceBoxView extends CompoundMathBoxView<IMathBoxView>
{
    public HorizontalFenceBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles style)
    	{ super(contentElement, parent, style); }

    /**
     * Fraction of the fence height per em that getGap returns as the spacing next to a fence.
     */
    private static final double VERT_GAP = 0.06;

    /** This class defines an interface for drawing fences. **/
    private static interface IFenceGlyph
    {
        /**
         * Returns fence height.
         *
         * @param width  target horizontal fence size in pixels
         * @param relativeWidth  the same dimension relative to em
         */
        double getHeight(double width, double relativeWidth);

        /**
         * Draws the fence.
         *
         * @param location  top-left corner of the fence
         * @param width  the fence size in pixels
         * @param relativeWidth  the same dimension relative to em (used in calculations)
         * @param context  the drawing context
         * @param viewToDraw  the view the fence belongs to
         */
        void draw(Point location, double width, double relativeWidth, DrawContext context, IMathBoxView viewToDraw);

        /**
         * Returns fence gap.
         *
         * @param fenceHeight  the fence height in pixels
         * @param relativeHeight  the same dimension relative to em
         */
        double getGap(double fenceHeight, double relativeHeight);
    }

    /**
     * Null fence glyph. It is used to draw nothing in case when it is not known which fence should
     * it be.
     */
    private static final IFenceGlyph NULL_GLYPH = new IFenceGlyph()
    {
        @Override
        public double getHeight(double width, double relHeight)
        	{ return 0; }

        @Override
        public void draw(Point leftCorner, double width, double relHeight, DrawContext context,
                IMathBoxView matrix)
            { }

        @Override
        public double getGap(double fenceHeight, double relativeHeight)
        	{ return 0; }
    };

    /** This class provides fence glyph for certain pre-defined fence symbols. */
    private static class PredefinedGlyph implements IFenceGlyph
    {
        /**
         * Constructs a new fence glyph.
         *
         * @param name  name of fence glyph; "medium" and "large" variants will be
         *              sought, named name_m and name_p, respectively.
         * @param mirror  if set to true the glyph is drawn mirrored
         */
        public PredefinedGlyph(String name, boolean mirror)
        {
            // The suffixes "_m" and "_p" select the medium and large symbol variants.
            medium = new SymbolGlyphProxy(name + "_m", mirror);
            large = new SymbolGlyphProxy(name + "_p", mirror);
            this.mirror = mirror;
        }

        @Override
        public double getHeight(double width, double relativeWidth)
        {
            // Glyphs are drawn rotated by 90 degrees, so a measured width becomes the fence
            // height. A large fence is measured at the threshold length, so its thickness stops
            // growing past LARGE_TRESHOLD ems.
            if (isLarge(relativeWidth))
            	return large.measure(width / relativeWidth * LARGE_TRESHOLD).getWidth()
            		/ MAX_NARROWING_FACTOR;
            else
            	return medium.measure(width).getWidth() / getNarrowingFactor(relativeWidth);
        }

        /**
         * Returns factor by which to divide the fence height, growing with the relative size up to
         * MAX_NARROWING_FACTOR at the large threshold.
         */
        private double getNarrowingFactor(double relativeHeight)
        {
            // Power curve that gives 1 at MINIMUM_WIDTH and MAX_NARROWING_FACTOR at
            // LARGE_TRESHOLD. The exponent is ln 1.4 / ln(3.6/1.3), about 0.33, so 2.0 em gives
            // about 1.15. Inputs below MINIMUM_WIDTH give a factor under 1.
            double r = relativeHeight / MINIMUM_WIDTH;
            return Math.exp(Math.log(r) * Math.log(MAX_NARROWING_FACTOR)
                / Math.log(LARGE_TRESHOLD / MINIMUM_WIDTH));
        }

        /** Determines if fence glyph should use large symbols. */
        private boolean isLarge(double relativeHeight)
            { return relativeHeight > LARGE_TRESHOLD; }

        @Override
        public void draw(Point leftCorner, double width, double relativeWidth, DrawContext context,
                IMathBoxView matrix)
        {
            if (isLarge(relativeWidth))
                drawLarge(leftCorner, width, relativeWidth, context, matrix);
            else
            {
                double factor = getNarrowingFactor(relativeWidth);
                double scale = width;

                GeneralPath path = new GeneralPath();
                path.append(medium.getPath(), false);
                AffineTransform t = new AffineTransform();
                // For a mirrored glyph, the origin moves down by the fence height (the same value
                // getHeight computes), so the upside-down glyph stays in the same band.
                t.translate(leftCorner.getX() + width / 2, leftCorner.getY()
                    + (mirror ? medium.measure(width).getWidth() / factor : 0));
                // A negative vertical scale flips the glyph for closing fences. The rotation is
                // applied first, so the glyph's upright axis ends up lying horizontally.
                t.scale(scale, scale * (mirror ? -1 : 1) / factor);
                t.rotate(Math.PI / 2);

                path.transform(t);
                context.getGraphics().fill(path);
            }
        }

        /** Draws large fence. This method is virtual to simplify its overriding for curly braces. */
        protected void drawLarge(Point leftCorner, double width, double relativeWidth,
                DrawContext context, IMathBoxView matrix)
        {
            GeneralPath path = new GeneralPath();
            path.append(large.getPath(), false);

            // narrow it a bit
            AffineTransform t = new AffineTransform();
            t.scale((mirror ? -1 : 1) / MAX_NARROWING_FACTOR, 1);
            path.transform(t);

            // add a reversed, vertically mirrored copy shifted by the extra length
            t = new AffineTransform();
            GeneralPath mirror = GrUtils.createReversedPath(path);

            // Extra length in glyph units past the threshold. For example, relWidth 7.2 gives 7.2
            // / 3.6 - 1 = 1.
            double pad = relativeWidth / LARGE_TRESHOLD - 1.0;
            t.translate(0, pad);
            t.scale(1, -1);
            mirror.transform(t);
            path.append(mirror, true);

            // ok, transform it to its normal position
            t = new AffineTransform();
            // width / relWidth is the font size, so one glyph unit spans LARGE_TRESHOLD ems.
            double scale = width / relativeWidth * LARGE_TRESHOLD;
            t.rotate(Math.PI/2);
            t.translate(leftCorner.getX(), leftCorner.getY());
            t.scale(scale, scale);
            // Bounds are taken before this transform. The last translate moves the outline's
            // top-left corner to the origin before scaling.
            Rectangle bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);
            t.translate(-bounds.getLeft(), -bounds.getTop());
            path.transform(t);

            // fill it!
            context.getGraphics().fill(path);
        }

        @Override
        public double getGap(double fenceHeight, double relativeHeight)
            { return (fenceHeight / relativeHeight) * VERT_GAP; }

        SymbolGlyphProxy medium, large;
        protected boolean mirror;
        protected static final double LARGE_TRESHOLD = 3.6;
        protected static final double MAX_NARROWING_FACTOR = 1.4;
    }

    /**
     * This class provides fence glyph for curly braces.
     */
    private static class CurlyBraceGlyph extends PredefinedGlyph
    {
        public CurlyBraceGlyph(String name, boolean mirror)
            { super(name, mirror); }

        @Override
        protected void drawLarge(Point leftCorner, double width, double relativeWidth,
                DrawContext context, IMathBoxView matrix)
        {
            // The large brace symbol must have at least two subpaths: paths[0] is the upper part
            // and paths[1] is the part shifted to lengthen the brace.
            GeneralPath[] paths = GrUtils.splitPaths(large.getPath());

            // move bottom part of curly brace
            GeneralPath path = paths[0];

            // Only half the extra length is added here because the reflected copy drawn below
            // supplies the other half. For example, relWidth 7.2 gives 0.5.
            double pad = (relativeWidth / LARGE_TRESHOLD - 1) / 2;

            AffineTransform t = new AffineTransform();
            t.translate(0, pad);
            paths[1].transform(t);

            path.append(paths[1], true);

            // narrow a bit and fill both parts
            t = new AffineTransform();
            t.scale((mirror ? -1 : 1) / MAX_NARROWING_FACTOR, 1);
            path.transform(t);

            t = new AffineTransform();
            Rectangle bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);
            // The joined half covers half the fence width; the reflection drawn below covers the
            // rest.
            double scale = width / bounds.getHeight() / 2;
            t.translate(leftCorner.getX() + width, leftCorner.getY());
            t.scale(scale, scale);
            t.rotate(Math.PI / 2);
            t.translate(-bounds.getLeft(), -bounds.getTop());
            path.transform(t);
            context.getGraphics().fill(path);

            bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);

            // draw another part by reflecting same path
            t = new AffineTransform();
            // Reflects about the vertical line at leftCorner.x + bounds.width, so the copy meets
            // the first half in the middle.
            t.translate(2 * leftCorner.getX() + bounds.getWidth() * 2, 0);
            t.scale(-1, 1);
            path.transform(t);
            context.getGraphics().fill(path);
        }
    }

    /**
     * Only braces are registered, and both use "lcbrac" (the closing one mirrored). Any other name
     * falls back to NULL_GLYPH.
     */
    private static final Hashtable<String, IFenceGlyph> GLYPHS = new Hashtable<String, IFenceGlyph>();
    static
    {
        GLYPHS.put("{", new CurlyBraceGlyph("lcbrac", false));
        GLYPHS.put("}", new CurlyBraceGlyph("lcbrac", true));
    }

    /**
     * Minimum fence width in ems. It is also the point where the narrowing factor equals 1.
     */
    private static final double MINIMUM_WIDTH = 1.3;

    /**
     * Children are indexed by HorizontalFenceBox.Part ordinal, so their order must match that
     * enum.
     */
    private IMathBoxView getBody()
    	{ return children.get(HorizontalFenceBox.Part.body.ordinal()); }

    private IMathBoxView getTop()
    	{ return children.get(HorizontalFenceBox.Part.top.ordinal()); }

    private IMathBoxView getBottom()
    	{ return children.get(HorizontalFenceBox.Part.bottom.ordinal()); }

    @Override
    public Size measure(IMeasureContext measurer)
    {
        // The first result is cached, and ascent and the fence offsets are set only here. draw
        // reads size, so measure must run before draw.
        if (size != null)
        	return size;

        double fontSize = getFontSize(measurer);

        Size sBody = getBody().measure(measurer);
        Size sTop = getTop().measure(measurer);
        Size sBottom = getBottom().measure(measurer);

        double fenceWidth = MathUtils.max(new double[] { sBody.getWidth(), sTop.getWidth(), sBottom.getWidth(),
            fontSize * MINIMUM_WIDTH });

        IFenceGlyph topGlyph = getGlyph(getModel().getTop());
        IFenceGlyph bottomGlyph = getGlyph(getModel().getBottom());

        // Relative width is in ems. For example, 90 px at a 20 px font is 4.5 em, which is above
        // 3.6, so the large variant is used.
        double topFenceHeight = topGlyph.getHeight(fenceWidth, fenceWidth / fontSize);
        double bottomFenceHeight = bottomGlyph.getHeight(fenceWidth, fenceWidth / fontSize);

        // The box baseline is the body's baseline.
        ascent = sTop.getHeight() + topFenceHeight + getBody().getAscent();

        topFenceY = sTop.getHeight();
        bottomFenceY = sTop.getHeight() + topFenceHeight + sBody.getHeight();

        // Vertical order: top child, top fence, body, bottom fence, bottom child.
        getTop().setLocation(new Point((fenceWidth - sTop.getWidth()) / 2, 0));
        getBody().setLocation(new Point((fenceWidth - sBody.getWidth()) / 2, sTop.getHeight() + topFenceHeight));
        getBottom().setLocation(new Point((fenceWidth - sBottom.getWidth()) / 2, sTop.getHeight() + topFenceHeight
            + sBody.getHeight() + bottomFenceHeight));

        size = new Size(fenceWidth, sTop.getHeight() + topFenceHeight + sBody.getHeight() + bottomFenceHeight
            + sBottom.getHeight());

        return size;
    }

    @Override
    public double getAscent()
    	{ return ascent; }

    @Override
    public HorizontalFenceBox getModel()
    	{ return (HorizontalFenceBox)super.getModel(); }

    @Override
    public void draw(Point location, DrawContext context)
    {
        Rectangle bounds = prepareDraw(location, context);
        if (bounds == null)
        	return;

        IFenceGlyph topGlyph = getGlyph(getModel().getTop());
        IFenceGlyph bottomGlyph = getGlyph(getModel().getBottom());

        float fontSize = getFontSize(context);

        Color foreColor = getForeColor(context);
        context.getGraphics().setColor(foreColor);

        double width = size.getWidth();
        double relWidth = width / fontSize;

        topGlyph.draw(bounds.getTopLeft().plus(0, topFenceY), width, relWidth, context, this);
        // Colour is set again so the second fence does not depend on state left by the first
        // glyph's drawing.
        context.getGraphics().setColor(foreColor);
        bottomGlyph.draw(bounds.getTopLeft().plus(0, bottomFenceY), width, relWidth, context, this);

        // Children are drawn after the fences, on top of them.
        super.draw(location, context);
    }


    private IFenceGlyph getGlyph(String name)
    {
        // Null or unknown names give NULL_GLYPH, whose zero height means the fence takes no space.
        IFenceGlyph glyph = name == null ? null : GLYPHS.get(name);
        return glyph != null ? glyph : NULL_GLYPH;
    }

    /**
     * Offsets from the box top, computed in measure and read in draw.
     */
    private double topFenceY, bottomFenceY;
    private double ascent;
}
