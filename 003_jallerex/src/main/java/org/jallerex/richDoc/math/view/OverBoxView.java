/*
 * Lays out and draws an accent, dot or line placed above a single child row. measure runs once and
 * caches its result in size, and it stores the ascent, tight ascent, glyph offsets and italic
 * correction in fields that draw and the getters read, so measure must run before draw. The glyph
 * comes from the GLYPHS table, keyed by the model's type. The dot, ddot and overline glyphs are
 * drawn geometrically; the names registered in the static block use symbol proxies. A null or
 * unknown type maps to NULL_GLYPH, which has zero size and draws nothing.
 */
package org.jallerex.richDoc.math.view;

import java.util.Hashtable;

import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;

public class OverBoxView extends CompoundMathBoxView<RowView>
{
    /**
     * Gap between the child's tight top and the glyph, as a fraction of the font size.
     */
    private static final double VERT_GAP = 0.09;
    /**
     * This value is negative, so an overrightarrow sits 0.01 font sizes lower than the child's
     * tight top rather than above it.
     */
    private static final double ARROW_VERT_GAP = -0.01;

    public OverBoxView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles)
    {
        super(contentElement, parent, styles);
    }

    @Override
    public OverBox getModel()
    {
        return (OverBox) super.getModel();
    }

    /**
     * Sizes are computed from the font size. draw receives the glyph's top-left corner and the
     * full box width, so each glyph can center itself within that width.
     */
    private static interface IOverGlyph
    {
        abstract double getHeight(double fontSize);

        abstract double getWidth(double fontSize);

        abstract void draw(Point location, double width, double italicCorrection, double fontSize, DrawContext context,
                OverBoxView view);
    }

    /**
     * A fallback that lets measure and draw run without null checks when a type has no glyph.
     */
    private static final IOverGlyph NULL_GLYPH = new IOverGlyph()
    {
        @Override
        public double getHeight(final double fontSize)
        {
            return 0;
        }

        @Override
        public void draw(final Point location, final double width, final double italicCorrection, final double fontSize,
                final DrawContext context, final OverBoxView view)
        {}

        @Override
        public double getWidth(final double fontSize)
        {
            return 0;
        }
    };

    /** Over glyph drawn from a predefined symbol, centered over the content. */
    private static class PredefinedOverGlyph implements IOverGlyph
    {
        private SymbolGlyphProxy proxy;

        public PredefinedOverGlyph(final SymbolGlyphProxy proxy)
        {
            this.proxy = proxy;
        }

        @Override
        public double getHeight(final double fontSize)
        {
            return this.proxy.getTightDescent(fontSize);
        }

        @Override
        public double getWidth(final double fontSize)
        {
            return this.proxy.measure(fontSize).getWidth();
        }

        @Override
        public void draw(final Point location, final double width, final double italicCorrection, final double fontSize,
                final DrawContext context, final OverBoxView view)
        {
            // Centers the symbol within the given width; for example, a width of 20 and a symbol
            // width of 8 give an offset of 6.
            this.proxy.draw(location.plus((width - this.proxy.measure(fontSize).getWidth()) / 2.0, 0), context, fontSize, view);
        }
    }

    /**
     * A dot's height and width are twice this value times the font size; at font size 20 that is
     * 2.0.
     */
    private static final double DOT_DIA = 0.05;

    private static class DotGlyph implements IOverGlyph
    {
        @Override
        public double getHeight(final double fontSize)
        {
            return fontSize * DOT_DIA * 2.0;
        }

        @Override
        public double getWidth(final double fontSize)
        {
            return fontSize * DOT_DIA * 2.0;
        }

        @Override
        public void draw(final Point location, final double width, final double italicCorrection, final double fontSize,
                final DrawContext context, final OverBoxView view)
        {
            // Places the dot at the horizontal middle of the box, one DOT_DIA * fontSize below the
            // glyph's top edge.
            context.getGraphics().fill(new Circle(new Point(width / 2.0, DOT_DIA * fontSize).plus(location), DOT_DIA * fontSize)
                    .toAwt());
        }
    }

    private static final double DOT_DIST = 0.2;

    private static class DdotGlyph implements IOverGlyph
    {
        @Override
        public double getHeight(final double fontSize)
        {
            return fontSize * DOT_DIA * 2.0;
        }

        @Override
        public double getWidth(final double fontSize)
        {
            // The width is one dot's extent plus the spacing between dots; at font size 20 that is
            // 20 * (0.1 + 0.2) = 6.
            return fontSize * (2.0 * DOT_DIA + DOT_DIST);
        }

        @Override
        public void draw(final Point location, final double width, final double italicCorrection, final double fontSize,
                final DrawContext context, final OverBoxView view)
        {
            // The two dots sit DOT_DIST * fontSize / 2 to the left and right of the middle; at
            // font size 20 that is 2 each way.
            context.getGraphics().fill(
                    new Circle(new Point(width / 2.0 - DOT_DIST * fontSize / 2.0, DOT_DIA * fontSize).plus(location), DOT_DIA
                            * fontSize).toAwt());
            context.getGraphics().fill(
                    new Circle(new Point(width / 2.0 + DOT_DIST * fontSize / 2.0, DOT_DIA * fontSize).plus(location), DOT_DIA
                            * fontSize).toAwt());
        }
    }

    private static class LineGlyph implements IOverGlyph
    {
        /**
         * Bar thickness as a fraction of the font size.
         */
        private static final double LINE_WIDTH = 0.04;

        @Override
        public double getHeight(final double fontSize)
        {
            return fontSize * LINE_WIDTH;
        }

        @Override
        public double getWidth(final double fontSize)
        {
            // Returns only the thickness, so measure's max keeps the box as wide as the content,
            // and draw makes the bar span the full box width it is given.
            return fontSize * LINE_WIDTH;
        }

        @Override
        public void draw(final Point location, final double width, final double italicCorrection, final double fontSize,
                final DrawContext context, final OverBoxView view)
        {
            // The bar spans the box width and is inflated horizontally by minus a quarter of the
            // italic correction. When no italic word is found the correction is 0 and nothing is
            // trimmed.
            context.getGraphics()
                    .fill(new Rectangle(location, new Size(width, fontSize * LINE_WIDTH)).inflate(-italicCorrection / 4.0, 0)
                            .toAwt());
        }
    }

    /**
     * Maps a model type to its glyph. register adds more entries, and Hashtable.put replaces any
     * entry that already has the same name.
     */
    private static final Hashtable<String, IOverGlyph> GLYPHS = CollectionUtils.constructHashtable(new String[] { "dot", "ddot",
            "overline" }, new IOverGlyph[] { new DotGlyph(), new DdotGlyph(), new LineGlyph() });

    /**
     * Each name becomes both the table key and the symbol looked up by its proxy.
     */
    private static void register(final String... glyphs)
    {
        for (int i = 0; i < glyphs.length; ++i)
        {
            GLYPHS.put(glyphs[i], new PredefinedOverGlyph(new SymbolGlyphProxy(glyphs[i])));
        }
    }

    static
    {
        register("hat", "tilde", "bar", "vec", "overrightarrow", "acute");
    }

    /**
     * These fields are written by measure and read by draw and the getters, so they hold stale or
     * zero values until measure has run.
     */
    private double ascent;
    private double glyphVertOffset;
    private double italicCorrection;
    private double glyphItalicOffset;
    private double tightAscent;

    /**
     * Expects the box to have at least one child; the single row is the content under the glyph.
     */
    public IMathBoxView getChild()
    {
        return this.children.get(0);
    }

    /**
     * Once size is set, later calls return the cached size without updating the fields. For
     * example, at font size 10 with a dot over a child whose tight ascent is 7: the gap is 0.9,
     * the glyph height is 1.0, so tightAscent is 8.9. If the child's ascent is 9, ascent becomes 9
     * and the glyph's vertical offset is 0.1.
     */
    @Override
    public Size measure(final IMeasureContext context)
    {
        if (this.size != null)
        {
            return this.size;
        }
        final float fontSize = this.getFontSize(context);
        // measure children
        final Size innerSize = this.getChild().measure(context);
        final String type = this.getModel().getType();

        final IOverGlyph glyph = this.getGlyph(type);
        final double vertGap = this.getVertGap(type, fontSize);

        double width = innerSize.getWidth();
        final double height = glyph.getHeight(fontSize);

        this.tightAscent = this.getChild().getTightAscent() + vertGap + height;
        this.ascent = Math.max(this.getChild().getAscent(), this.tightAscent);

        this.glyphItalicOffset = 0;
        this.italicCorrection = 0;
        // The italic correction is the height of the glyph's middle above the baseline times the
        // first word's italic angle. For example, (8.9 - 0.5) * 0.2 = 1.68.
        final WordViewBase word = this.findFirstWord(false, true);
        if (word != null)
        {
            this.italicCorrection = (this.tightAscent - height / 2.0) * word.getFont(context).getItalicAngle();
        }
        // For overrightarrow and overline the glyph is not shifted sideways, but italicCorrection
        // is still passed to draw, where LineGlyph uses it to trim the bar.
        if (this.doItalicCorrection(type))
        {
            this.glyphItalicOffset = this.italicCorrection;
        }

        this.glyphVertOffset = this.ascent - this.tightAscent;

        final double innerWidth = innerSize.getWidth();
        // The italic shift widens the box when the glyph plus its offset is wider than the
        // content.
        width = Math.max(innerWidth, glyph.getWidth(fontSize) + this.glyphItalicOffset);
        // The height is the box's ascent plus the part of the child that lies below the child's
        // own ascent.
        this.size = new Size(width, this.ascent + innerSize.getHeight() - this.getChild().getAscent());

        // set children's location
        this.getChild().setLocation(new Point(0, this.ascent - this.getChild().getAscent()));

        return this.size;
    }

    private boolean doItalicCorrection(final String type)
    {
        return !ArrayUtils.contains(type, new String[] { "overrightarrow", "overline" });
    }

    private double getVertGap(final String type, final float fontSize)
    {
        if ("overrightarrow".equals(type))
        {
            return fontSize * ARROW_VERT_GAP;
        }
        return fontSize * VERT_GAP;
    }

    @Override
    public double getTightAscent()
    {
        return this.tightAscent;
    }

    @Override
    public double getTightDescent()
    {
        // The glyph sits only above the content, so the tight descent below the baseline is the
        // child's.
        return this.getChild().getTightDescent();
    }

    @Override
    public double getAscent()
    {
        return this.ascent;
    }

    @Override
    public void draw(final Point location, final DrawContext context)
    {
        Point loc = location;
        loc = loc.plus(this.getLocation());
        final IOverGlyph glyph = this.getGlyph(this.getModel().getType());
        final Size innerSize = this.getChild().getSize();
        final double innerWidth = innerSize.getWidth();

        final double fontSize = this.getFontSize(context);
        final double glyphWidth = glyph.getWidth(fontSize);

        context.getGraphics().setColor(this.getForeColor(context));
        // When the glyph is wider than the content, the child is shifted right to center it under
        // the glyph; otherwise the shift is 0.
        this.getChild().draw(loc.plus(Math.max(0, (glyphWidth - innerWidth) / 2.0), 0), context);

        context.getGraphics().setColor(this.getForeColor(context));
        // The glyph is given the wider of the two widths so that its own centering matches the
        // box.
        glyph.draw(loc.plus(this.glyphItalicOffset, this.glyphVertOffset), Math.max(innerWidth, glyphWidth), this.italicCorrection,
                fontSize, context, this);
    }

    /**
     * Both a null type and a name missing from GLYPHS give NULL_GLYPH.
     */
    private IOverGlyph getGlyph(final String name)
    {
        final IOverGlyph glyph = name != null ? GLYPHS.get(name) : null;
        return glyph != null ? glyph : NULL_GLYPH;
    }

}
