/*
 * Lays out and paints a compound math box made of a symbol, a body and optional sub and
 * superscript children. The symbol's glyph is looked up in a static table by the model's type
 * string; an unknown type is drawn as text. measure asks the glyph for its size, ascent and script
 * offsets, places the scripts either beside the symbol or centred above and below it, puts the
 * body after them, and caches the size, ascent and tight extents in fields. draw reads the fields
 * that measure fills in, so measure must run first. A toolbar writes type, displayed and limits
 * changes into the CompBox found from the caret, and reloads its controls from that box on update.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.ThreeStateBox;

/**
 * Children are typed RowView by the superclass parameter and are fetched by CompBox.Part. The
 * layout fields below are written during measure and read by draw and the ascent getters.
 */
public class CompBoxView extends CompoundMathBoxView<RowView> {
    /**
     * Distance from the box top to its baseline, including the pad added by updateVerticalSpacing.
     * getAscent returns it, and draw uses it to place the symbol.
     */
    private double ascent;
    
    /**
     * Multiplied by the font size, as the other gap constants are: at fontSize 10 this gives a 1.2
     * gap between the centred symbol column and the body in the above-and-below layout.
     */
    private static final double SYMBOL_BODY_GAP_DISPLAYED = .12;         //gap between a symbol and body when in displayed style
    
    private static final double SYMBOL_SCRIPT_GAP_SMALL = .03;      //gap between a symbol and its script when the latter is to the right of a symbol
    private static final double SCRIPT_BODY_GAP_SMALL = .12;      //gap between a script and body, when sub/superscript is to the right of a symbol
    
    /**
     * Glyph size from the last measure. Its height splits into symbolAscent above the baseline and
     * the rest below it.
     */
    private Size symbolSize;
    /**
     * Horizontal shift that centres the symbol in its column. It is 0 in the beside layout.
     */
    private double symbolXOffset;
    /**
     * Glyph's tight ascent. draw puts the symbol's top at ascent - symbolAscent, so the glyph's
     * baseline meets the box baseline.
     */
    private double symbolAscent;
    
    /**
     * Four em-unit script shifts, one for each pairing of script kind and layout. The glyph code
     * multiplies the chosen value by the font size.
     */
    private static class Offsets {
        private double[] offsets;
        /**
        @param sup      true: superscript, false: subscript
        @param limits   true: limits,      false: right of
        */
        public double getOffset(boolean sup, boolean limits) {
            // The index is 0 for sub beside, 1 for sub limits, 2 for sup beside and 3 for sup
            // limits. For example, sup with limits gives 2+1 = 3, which is supLimits, matching the
            // constructor's argument order.
            return offsets[(sup?2:0) + (limits?1:0)];
        }
        /** Offsets are measured in em units. */
        public Offsets(double sub,    double subLimits,
                       double sup,    double supLimits) {
            offsets = new double[] {sub, subLimits, sup, supLimits};
        }
    }
    
    /**
     * Whatever sits in the symbol slot. Every method takes the displayed flag, so an
     * implementation can switch variants, and the returned offsets are in the same units as
     * fontSize.
     */
    private static interface ICompGlyph {
        Size getSize(IMeasureContext context, Font font, double fontSize, boolean displayed);
        double getAscent(IMeasureContext context, Font font, double fontSize, boolean displayed);
        void draw(DrawContext context, double fontSize, Font font, Point location, boolean displayed, CompBoxView view);
        /**
         * Whether the glyph itself asks for above-and-below scripts. measure checks this together
         * with the limits style value.
         */
        boolean limits(boolean displayed);
        /**
        @param limits true: limits (above and below), false: next to.*/
        double subscriptOffset(double fontSize, boolean displayed, boolean limits);
        double superscriptOffset(double fontSize, boolean displayed, boolean limits);
    }

    /**
     * Glyph drawn through a SymbolGlyphProxy, with its own proxy and offset set for displayed
     * style. The registered limits flag only counts in displayed style.
     */
    private static class PredefinedCompGlyph implements ICompGlyph {
        private SymbolGlyphProxy proxy, proxyDisplayed;
        private Offsets offsets, offsetsDisplayed;
        private boolean limits;
        
        public PredefinedCompGlyph(SymbolGlyphProxy proxy, SymbolGlyphProxy proxyDisplayed,
                                Offsets offsets, Offsets offsetsDisplayed, boolean limits) {
            this.proxy = proxy;
            this.proxyDisplayed = proxyDisplayed;
            this.offsets = offsets;
            this.offsetsDisplayed = offsetsDisplayed;
            this.limits = limits;
        }
        
        private SymbolGlyphProxy getProxy(boolean displayed) {
            return (displayed)?proxyDisplayed:proxy;
        }
        
        private Offsets getOffsets(boolean displayed) {
            return (displayed)?offsetsDisplayed:offsets;
        }
        
        @Override
        public Size getSize(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            return getProxy(displayed).measure(fontSize);
        }
        
        @Override
        public double getAscent(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            return getProxy(displayed).getTightAscent(fontSize);
        }

        @Override
        public void draw(DrawContext context, double fontSize, Font font, Point location, boolean displayed, CompBoxView view) {
            getProxy(displayed).draw(location, context, fontSize, view);
        }
        
        @Override
        public boolean limits(boolean displayed) {
            // A glyph registered with limits still keeps its scripts beside it outside displayed
            // style.
            return (displayed && limits);
        }
        
        @Override
        public double subscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return getOffsets(displayed).getOffset(false, limits)*fontSize;
        }
        
        @Override
        public double superscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return getOffsets(displayed).getOffset(true, limits)*fontSize;
        }
    }
    
    /**
     * Draws symbolCount copies of one integral proxy in a row, optionally with three dots after
     * the first copy. It uses the same offsets as the single integral.
     */
    private static class MultipleIntegralGlyph implements ICompGlyph {
        private SymbolGlyphProxy proxy, proxyDisplayed;
        private Offsets offsets, offsetsDisplayed;
        private int symbolCount;
        private boolean dots;
        //hard-coded distances
        private static final double HORIZ_SPACING_DISP = 0.55;
        private static final double HORIZ_SPACING = 0.36;
        private static final double HORIZ_SPACING_DOTS_DISP = 2.2;
        private static final double HORIZ_SPACING_DOTS = 1.82;
        private static final double DOT_RADIUS = 0.055;
        private static final double DOT_SPACING = 0.36;
        private static final double DOT_SPACING_DISP = 0.38;

        /**
         * Position of the first dot relative to the glyph location, in em. With DOT_SPACING the
         * three dots sit at x = 0.82, 1.18 and 1.54 em, before the second copy at 1.82 em.
         * Displayed: 1.12, 1.50 and 1.88 against 2.2.
         */
        private static final Vector DOT_OFFSET = new Vector(0.82, 0.5);
        private static final Vector DOT_OFFSET_DISP = new Vector(1.12, 1.); 

        public MultipleIntegralGlyph(SymbolGlyphProxy proxy, SymbolGlyphProxy proxyDisplayed,
                                Offsets offsets, Offsets offsetsDisplayed, int symbolCount, boolean dots) {
            this.proxy = proxy;
            this.proxyDisplayed = proxyDisplayed;
            this.offsets = offsets;
            this.offsetsDisplayed = offsetsDisplayed;
            this.symbolCount = symbolCount;
            this.dots = dots;
        }

        private SymbolGlyphProxy getProxy(boolean displayed) {
            return (displayed)?proxyDisplayed:proxy;
        }

        private Offsets getOffsets(boolean displayed) {
            return (displayed)?offsetsDisplayed:offsets;
        }

        @Override
        public Size getSize(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            // Width of one copy plus (symbolCount-1) steps; the height stays that of one copy.
            // Example: two copies, non-displayed, fontSize 10 gives width + 0.36*1*10 = width +
            // 3.6.
            return getProxy(displayed).measure(fontSize).plus(getSpacing(displayed)*(symbolCount-1)*fontSize, 0);
        }

        /**
         * Step between copies, in em. The dotted variant uses a much wider step so the dots fit
         * between the copies.
         */
        private double getSpacing(boolean displayed) {
            if (dots) {
                return (displayed)?HORIZ_SPACING_DOTS_DISP:HORIZ_SPACING_DOTS;
            } else {
                return (displayed)?HORIZ_SPACING_DISP:HORIZ_SPACING;
            }
        }
        
        @Override
        public double getAscent(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            return getProxy(displayed).getTightAscent(fontSize);
        }

        @Override
        public void draw(DrawContext context, double fontSize, Font font, Point location, boolean displayed, CompBoxView view) {
            // Copy i is shifted i steps right of location at the same height.
            for (int i=0; i<symbolCount; i++) {
                getProxy(displayed).draw(location.plus(getSpacing(displayed)*fontSize*i, 0), context, fontSize, view);
            }
            if (dots) {
                // The dots are filled with the graphics' current colour, which CompBoxView.draw
                // sets before calling. Their radius is 0.055 em.
                for (int i=0; i<3; i++) {
                    context.getGraphics().fill(
                            new Circle(
                                location
                                .plus(i*((displayed) ? DOT_SPACING_DISP : DOT_SPACING)*fontSize, 0)
                                .plus((displayed ? DOT_OFFSET_DISP : DOT_OFFSET).scale(fontSize)), DOT_RADIUS*fontSize).toAwt());
                }
            }
        }

        @Override
        public boolean limits(boolean displayed) {
            // Multiple integrals take limits in displayed style; they have no registration flag.
            return displayed;
        }

        @Override
        public double subscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return getOffsets(displayed).getOffset(false, limits)*fontSize;
        }

        @Override
        public double superscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return getOffsets(displayed).getOffset(true, limits)*fontSize;
        }
    }

    //text operators whose scripts go above and below in displayed style
    private static final HashSet<String> TEXT_ABOVE_BELOW =
        CollectionUtils
        .constructHashSet("lim", "sup", "min", "max");

    /**
     * Fallback for type strings with no registered glyph. It draws the string itself in the box's
     * font and measures it by its visual bounds.
     */
    private static class TextSymbolGlyph implements ICompGlyph {
        private String text;
        public TextSymbolGlyph(String symbol) {
            this.text = symbol;
        }

        @Override
        public Size getSize(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            // Visual bounds hug the outline, so the size leaves out side bearings and the font's
            // full ascent and descent.
            Rectangle rect =
                    new Rectangle(font
                                  .createGlyphVector(context.getGraphics().getFontRenderContext(), text)
                                  .getVisualBounds());
            return rect.getSize();
        }

        @Override
        public void draw(DrawContext context, double fontSize, Font font, Point location, boolean displayed, CompBoxView view) {
            Rectangle rect =
                    new Rectangle(font
                                  .createGlyphVector(context.getGraphics().getFontRenderContext(), text)
                                  .getVisualBounds());
            // drawString expects a baseline point. Subtracting the bounds' left and top (top is
            // negative above the baseline) puts the ink's top-left corner on location. Example:
            // top -7 and left 1 at (0,0) draw at (-1, 7).
            location = location.plus(-rect.getLeft(), -rect.getTop());
                                  
            context.getGraphics().setFont(font);
            context.getGraphics().drawString(text, (float)location.getX(), (float)location.getY());
        }

        @Override
        public boolean limits(boolean displayed) {
            // Only lim, sup, min and max get above-and-below scripts, and only in displayed style.
            return displayed && TEXT_ABOVE_BELOW.contains(text);
        }

        /**
         * Text operators shift neither script in either layout.
         */
        @Override
        public double subscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return 0;
        }

        @Override
        public double superscriptOffset(double fontSize, boolean displayed, boolean limits) {
            return 0;
        }

        @Override
        public double getAscent(IMeasureContext context, Font font, double fontSize, boolean displayed) {
            Rectangle rect =
                    new Rectangle(font
                          .createGlyphVector(context.getGraphics().getFontRenderContext(), text)
                          .getVisualBounds());

            // -top is the ink height above the baseline. The baseline offset from MathWordView is
            // then subtracted from it.
            return -rect.getTop() - MathWordView.getBaselineOffset(context.getGraphics(), font);
        }
    }

    /**
     * Maps type strings to glyphs and is filled by the static block. getGlyph falls back to text
     * for any key missing here.
     */
    public static final Hashtable<String, ICompGlyph> GLYPHS = new Hashtable<String, ICompGlyph>();
    
    private static final Offsets ZERO_OFFSETS = new Offsets(0, 0, 0, 0);
    /**
     * Values are in em. Negative sub values shift the subscript left and a positive supLimits
     * shifts the superscript right; the displayed set uses larger magnitudes.
     */
    private static final Offsets INT_OFFSETS_DISP = new Offsets(-.4, -.22, 0, .2);
                                                    
    /**
     * At fontSize 10 a subscript beside the symbol moves 1.6 left, and a limits subscript moves
     * 0.8 left.
     */
    private static final Offsets INT_OFFSETS = new Offsets(-.16, -.08, 0, .1);
    
    static {
        // Registered with limits, so in displayed style these symbols take their scripts above and
        // below. Zero offsets leave the scripts unshifted.
        register(ZERO_OFFSETS, ZERO_OFFSETS, true, "sum", "prod", "bigcup", "bigcap");
        // Single and contour integrals keep their scripts beside the symbol unless the limits
        // style is set.
        register(INT_OFFSETS, INT_OFFSETS_DISP, false, "int", "oint");
        
        // All the multiple-integral entries below share one normal and one displayed proxy.
        SymbolGlyphProxy intProxy = new SymbolGlyphProxy("int");
        SymbolGlyphProxy intProxyD = new SymbolGlyphProxy("int_d");
        
        // Keys are createString("i", i) followed by "nt", for counts 2 to 4. Each entry draws i
        // copies with no dots.
        for (int i=2; i<=4; i++) {
            GLYPHS.put(StringUtils.createString("i", i) + "nt",
                       new MultipleIntegralGlyph(intProxy, intProxyD,
                                                 INT_OFFSETS, INT_OFFSETS_DISP,
                                                 i, false));
        }
        // Dotted variant: two integral copies with three dots between them.
        GLYPHS.put("idotsint",
                       new MultipleIntegralGlyph(intProxy, intProxyD,
                                                 INT_OFFSETS, INT_OFFSETS_DISP,
                                                 2, true));
    }
    
    /**
     * Registers one PredefinedCompGlyph per name, using the name for the normal proxy and name +
     * "_d" for the displayed one. Hashtable.put lets a repeated name replace the earlier entry.
     */
    private static void register(Offsets offsets, Offsets dispffsets, boolean limits,
                                 String... glyphs) {
        for (int i=0; i<glyphs.length; i++) {
            GLYPHS.put(
                glyphs[i],
                new PredefinedCompGlyph(new SymbolGlyphProxy(glyphs[i]),
                                        new SymbolGlyphProxy(glyphs[i] + "_d"),
                                                    offsets, dispffsets, limits));
        }
    }

    public CompBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }
    
    @Override
    public CompBox getModel() {
        return (CompBox)super.getModel();
    }
    
    @Override
    public void draw(Point location, DrawContext context) {
        // The superclass draw runs first, then the symbol is painted on top in the foreground
        // colour.
        super.draw(location, context);
        
        ICompGlyph glyph = getGlyph(getModel().getType());
        context.getGraphics().setColor(getForeColor(context));
        // Top-left of the symbol: shifted right by symbolXOffset, and down so its top sits
        // symbolAscent above the box baseline. Both values come from the last measure.
        Point loc = location
                    .plus(getLocation())
                    .plus(symbolXOffset, ascent - symbolAscent);
        
        glyph.draw(context, getFontSize(context), getFont(context), loc, isDisplayed(context), this);
    }
    
    /**
     * Unregistered types get a new TextSymbolGlyph on each call; it is never stored in GLYPHS.
     */
    private ICompGlyph getGlyph(String type) {
        ICompGlyph glyph = GLYPHS.get(type);
        if (glyph == null) {
            glyph = new TextSymbolGlyph(type);
        }
        return glyph;
    }
    
    @Override
    public Size measure(IMeasureContext context) {
        // The result is cached in size. While size is non-null, measure returns at once and the
        // layout fields keep their earlier values.
        if (size != null) {
            return size;
        }
        ICompGlyph glyph = getGlyph(getModel().getType());
        double fontSize = getFontSize(context);
        Font font = getFont(context);
        
        boolean displayed = isDisplayed(context);
        symbolSize = glyph.getSize(context, getFont(context), fontSize, displayed);
        symbolAscent = glyph.getAscent(context, getFont(context), fontSize, displayed);
        // The limits style forces the above-and-below layout even outside displayed style. The
        // script offsets are chosen by this style flag alone, not by glyph.limits.
        boolean limits = getStyleValue("limits", context, Boolean.FALSE);
        double subscriptOffset = glyph.subscriptOffset(fontSize, displayed, limits);
        double superscriptOffset = glyph.superscriptOffset(fontSize, displayed, limits);
        
        // Children are measured here before their ascents and tight extents are read below. A
        // script whose size equals Size.ZERO counts as absent.
        Size sBody  = getBody().measure(context);
        Size sSub   = getSub() .measure(context);
        boolean hasSub  = !sSub .equals(Size.ZERO);
        Size sSup   = getSup() .measure(context);
        boolean hasSup  = !sSup .equals(Size.ZERO);
        
        // Beside layout: scripts go to the right of the symbol. It is taken only when neither the
        // style nor the glyph asks for limits.
        if (!limits && !glyph.limits(displayed)) {
            double gapSymbolScript = SYMBOL_SCRIPT_GAP_SMALL*fontSize;
            double gapScriptBody = SCRIPT_BODY_GAP_SMALL*fontSize;
            
            symbolXOffset = 0;
            
            // Values in em. The sup baseline lands at ascent - h/2 + supOffset and the sub
            // baseline at ascent + h/2 - subOffset, where h is the symbol height, so both offsets
            // pull the scripts toward the middle.
            final double GAP_SCRIPT_BODY = .1;
            final double GAP_SYMBOL_SCRIPT = .15;
            
            double supOffset = GAP_SCRIPT_BODY*fontSize; //offsets of sup/subscript from the block's default position
            double subOffset = GAP_SYMBOL_SCRIPT*fontSize;
            
            if (hasSup && hasSub) {                                     //check if they don't overlap
                // Space left between the sub's ink top and the sup's ink bottom within the symbol
                // height.
                double visualGap =
                        symbolSize.getHeight()
                        - subOffset
                        - getSub().getTightAscent()
                        - supOffset
                        - getSup().getTightDescent();
                final double MIN_VISUAL_GAP = .16*fontSize;
                
                // The shortfall is split evenly and each script moves outward. Example with
                // fontSize 10, h 10, sub tight ascent 4 and sup tight descent 3: gap =
                // 10-1.5-4-1-3 = 0.5 < 1.6, delta = 0.55, so supOffset becomes 0.45 and subOffset
                // 0.95.
                if (visualGap < MIN_VISUAL_GAP) {
                    double delta = (MIN_VISUAL_GAP - visualGap)/2;
                    supOffset -= delta;
                    subOffset -= delta;
                }
            }

            
            // This layout puts the symbol's vertical middle on the baseline. The ascent is the
            // highest of the raised sup, the symbol's upper half and the body.
            ascent = MathUtils.max(
                                   getSup().getAscent() + symbolSize.getHeight()/2 - supOffset,
                                   symbolSize.getHeight()/2,
                                   getBody().getAscent());
            
            updateVerticalSpacing(context, font);                 //pads the ascent up to the x-height ascent
            
            // The descent is the lowest of the lowered sub, the symbol's lower half, the body and
            // the font's ex descent.
            double descent = MathUtils.max(
                                sSub.getHeight() - getSub().getAscent() + symbolSize.getHeight()/2 - subOffset,
                                symbolSize.getHeight()/2,
                                sBody.getHeight() - getBody().getAscent(),
                                MathWordView.getExDescent(context.getGraphics(), font));
            
            // Both scripts share one column as wide as the wider shifted script. Example at
            // fontSize 10: sub width 4 with offset -1.6 and sup width 3 with offset 0 give a
            // column width of max(2.4, 3) = 3.
            double scriptsWidth =
                Math.max(sSub.getWidth() + subscriptOffset, sSup.getWidth() + superscriptOffset);
            
            // Example: symbol width 8 with the column above gives body x = 8 + 0.3 + 3 + 1.2 =
            // 12.5.
            getBody().setLocation(new Point(symbolSize.getWidth() + gapSymbolScript + scriptsWidth + gapScriptBody,
                                            ascent - getBody().getAscent()));
            // The script y positions use ascent, which already includes pad at this point.
            getSup() .setLocation(new Point(symbolSize.getWidth() + gapSymbolScript + superscriptOffset,
                                            ascent - symbolSize.getHeight()/2 + supOffset - getSup() .getAscent()));
            // The sub's baseline sits subOffset above the point half a symbol height below the box
            // baseline.
            getSub() .setLocation(new Point(symbolSize.getWidth() + gapSymbolScript + subscriptOffset,
                                            ascent + symbolSize.getHeight()/2 - subOffset - getSub() .getAscent()));
            
            // The width is the sum of the horizontal pieces laid out above; the height is ascent
            // plus descent.
            size = new Size(symbolSize.getWidth() + gapSymbolScript + scriptsWidth + gapScriptBody + sBody.getWidth(),
                            (ascent + descent));
        } else {
            // Above-and-below layout: a centred column as wide as the symbol or as either script
            // plus the absolute value of its shift.
            double leftWidth =
                MathUtils.max(sSub.getWidth() + Math.abs(subscriptOffset),
                               sSup.getWidth() + Math.abs(superscriptOffset),
                               symbolSize.getWidth());
            double gapSymbolBody = SYMBOL_BODY_GAP_DISPLAYED*fontSize;
            
            // Example: column 12 and symbol 8 make the symbol start 2 in from the left.
            symbolXOffset = (leftWidth - symbolSize.getWidth())/2;
            
            final double GAP_SUP_SYMBOL = .06;
            final double GAP_SYMBOL_SUB = -.11;        //negative: subscript is placed relative to the bottom edge.

            double supVertGap, subVertGap;
            // The blank below the sup's ink (its descent minus its tight descent) counts toward
            // the gap. At fontSize 10 with a blank of 0.2, 0.6 + 0.2 < 1, so the gap becomes 1 -
            // 0.2 = 0.8.
            if (hasSup) {
                supVertGap = fontSize*GAP_SUP_SYMBOL;
                
                final double MIN_SUP_VISUAL_VERT_GAP = .1*fontSize;
                if (supVertGap
                    + sSup.getHeight() - getSup().getAscent() - getSup().getTightDescent()
                                                < MIN_SUP_VISUAL_VERT_GAP) {
                    supVertGap =
                        MIN_SUP_VISUAL_VERT_GAP -
                        (sSup.getHeight() - getSup().getAscent() - getSup().getTightDescent());
                }
            } else {
                supVertGap = 0;
            }
            
            // The sup stacks on top of the symbol: its full height, plus the gap, plus
            // symbolAscent. Without a sup this reduces to symbolAscent.
            ascent = Math.max(supVertGap + sSup.getHeight() + symbolAscent,
                              getBody().getAscent());
            
            // The blank above the sub's ink (ascent minus tight ascent) counts toward the gap. At
            // fontSize 10 with a blank of 0.4, -1.1 + 0.4 < 1.5, so subVertGap becomes 1.5 - 0.4 =
            // 1.1.
            if (hasSub) {
                subVertGap = fontSize*GAP_SYMBOL_SUB;
                
                final double MIN_SUB_VISUAL_VERT_GAP = .15*fontSize;
                if (subVertGap
                    + getSub().getAscent() - getSub().getTightAscent()
                                                < MIN_SUB_VISUAL_VERT_GAP) {
                    subVertGap =
                        MIN_SUB_VISUAL_VERT_GAP -
                        (getSub().getAscent() - getSub().getTightAscent());
                }
            } else {
                subVertGap = 0;
            }
            
            updateVerticalSpacing(context, font);                 //pads the ascent up to the x-height ascent
            
            // Below the baseline sit the rest of the symbol, the gap and the whole sub. The
            // descent also covers the body and the font's ex descent.
            double descent = MathUtils.max(sSub.getHeight() + symbolSize.getHeight()
                                            - symbolAscent + subVertGap,
                                           sBody.getHeight() - getBody().getAscent(),
                                           MathWordView.getExDescent(context.getGraphics(), font));
            
            getBody().setLocation(new Point(leftWidth + gapSymbolBody,
                                            ascent - getBody().getAscent()));
            
            // The sup is centred in the column plus its shift, with its bottom supVertGap above
            // the symbol's top at ascent - symbolAscent.
            getSup().setLocation(new Point((leftWidth - sSup.getWidth())/2
                                                        + superscriptOffset,
                                           ascent - sSup.getHeight() - symbolAscent
                                                        - supVertGap));
            // The sub's top lands subVertGap below the symbol's bottom, which lies at ascent +
            // symbolSize.getHeight() - symbolAscent.
            getSub().setLocation(new Point((leftWidth - sSub.getWidth())/2
                                                        + subscriptOffset,
                                           ascent + symbolSize.getHeight() - symbolAscent
                                                        + subVertGap));
            
            // The width is the centred column, the gap and the body.
            size = new Size(leftWidth + gapSymbolBody + sBody.getWidth(),
                            (ascent + descent));
        }
        
        // The tight extents take in the symbol's ink, which reaches symbolAscent above the
        // baseline and the rest of its height below it.
        tightAscent = Math.max(super.getTightAscent(), symbolAscent);
        tightDescent = Math.max(super.getTightDescent(), symbolSize.getHeight() - symbolAscent);
        
        return size;
    }
    
    /**
     * Raises ascent to at least the font's ex ascent; for example, an ex ascent of 4.3 with ascent
     * 3 gives a pad of 1.3. Both branches call it before positioning children, because their y
     * values are computed from ascent.
     */
    private double updateVerticalSpacing(IMeasureContext context, Font font) {
        double pad = Math.max(0, MathWordView.getExAscent(context.getGraphics(), font) - ascent);
        ascent += pad;
        return pad;
    }
                        
    private boolean isDisplayed(IMeasureContext context) {
        // The displayStyle style value forces the displayed variants anywhere.
        if (getStyleValue("displayStyle", context, Boolean.FALSE)) {
            return true;
        }
        
        // Otherwise only a box inside a DisplayedMathView that is not itself made smaller counts
        // as displayed.
        IMathView math = getMath();
        if (!(math instanceof DisplayedMathView)) {
            return false;
        }
        
        return !isSmaller();
    }
    
    @Override
    public double getTightAscent() {
        return tightAscent;
    }
    
    @Override
    public double getTightDescent() {
        return tightDescent;
    }
    
    @Override
    public double getAscent() {
        return ascent;
    }
    
    public IMathBoxView getBody() {
        return getChild(CompBox.Part.body);
    }

    public IMathBoxView getSub() {
        return getChild(CompBox.Part.sub);
    }

    public IMathBoxView getSup() {
        return getChild(CompBox.Part.sup);
    }
    
    @Override
    public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
        // Only the scripts are reduced; the body keeps this box's size.
        return child == getSub() || child == getSup();
    }
    
    private double tightAscent, tightDescent;

    private static final double LEADING_GAP = .12;
    
    @Override
    public double getLeadingGap(IMathBoxView leftSibling, IMathBoxView rightSibling,
            IMeasureContext context) {
        // A gap of 0.12 em goes before the box only when something sits to its left; at fontSize
        // 10 that is 1.2.
        return (leftSibling != null) ? (LEADING_GAP*getFontSize(context)) : 0;
    }
    
    @Override
    public boolean hasToolbar() {
        return true;
    }
    
    /**
     * Controls for the box under the caret: a type combo, plus three-state displayed and limits
     * checkboxes.
     */
    private static class ToolBar extends JToolBar {
        private MyComboBox comboType;
        private ActionContext context;
        private ThreeStateBox checkLimits;
        private ThreeStateBox checkDisplayed;
        
        public ToolBar(String name, ActionContext context) {
            super(name);
            this.context = context;
            
            // Items are the base names of the symbolCompMacros category. The chosen name is
            // written as the box type by the listener below.
            comboType = new MyComboBox(
                                    CollectionUtils.createList(
                                        LatexMacroManager.getInstance().getCategoryBaseNames(
                                            LatexMacroManager.Category.symbolCompMacros))
                                    .toArray(new String[0]));
            
            comboType.setPreferredSizeByContent(true);
            comboType.setMaximumRowCount(20);
            // Rows show only an icon. The text is null and the icon loads from the item name plus
            // ".png" beside InlineMathView, converted when the row is selected.
            comboType.setRenderer(new SimpleListCellRenderer() {
                @Override
                protected String getCellText(Object value) {
                    return null;
                }
                
                protected Icon getCellIcon(JList list, Object value, int index,
                                            boolean isSelected, boolean cellHasFocus) {
                    if (value instanceof String) {
                        Icon icon = ResourceManager.getIcon(value + ".png", InlineMathView.class);
                        return isSelected ? GrUtils.convertIcon(icon) : icon;
                    } else {
                        return null;
                    }
                }
            });
            
            add(comboType);
            addSeparator();
            
            add(checkDisplayed = new ThreeStateBox(s("displayed")));
            // Each control writes straight into the CompBox under the caret, which is looked up
            // again at every change.
            checkDisplayed.getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    getCompBox().setDisplayed(checkDisplayed.getSelected());
                }
            });
            
            addSeparator();

            add(checkLimits = new ThreeStateBox(s("limits")));
            checkLimits.getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    getCompBox().setLimits(checkLimits.getSelected());
                }
            });
            
            comboType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    getCompBox().setType((String)comboType.getSelectedItem());
                }
            });
        }
            
        private String s(String key) {
            return MyLocalizable.s(InlineMathView.class, getLocale(), key);
        }
        
        /**
         * Walks up from the caret's word to its nearest CompBox ancestor. The listeners and
         * updateToolbar all act on the box found at the moment they run.
         */
        private CompBox getCompBox() {
            CompBox box =
                    context.getRichView().getCaret().getWord()
                    .getWord()
                    .getAncestorOfType(CompBox.class);

            return box;
        }
    }
    
    @Override
    public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
        // Reads the first old toolbar, so oldToolbars must hold at least one entry.
        return new JToolBar[]{new ToolbarController(context, oldToolbars[0]).getToolbar()};
    }
    
    /**
     * ToolbarControllerBase works under the name "structure". This subclass supplies the concrete
     * ToolBar and refreshes its controls.
     */
    private class ToolbarController extends ToolbarControllerBase {
        public ToolbarController(ActionContext context, JToolBar oldToolbar) {
            super(context, oldToolbar, "structure");
        }
        
        @Override
        protected JToolBar createToolbar(String name) {
            return new ToolBar(name, context);
        }

        @Override
        protected ToolBar getToolbar() {
            return (ToolBar)super.getToolbar();
        }
        
        @Override
        protected void updateToolbar() {
            // Copies the box's type, displayed and limits values into the three controls.
            CompBox box = getToolbar().getCompBox();
            getToolbar()    .comboType.setSelectedItem(box.getType());
            getToolbar()    .checkDisplayed.setSelected(box.isDisplayed());
            getToolbar()    .checkLimits.setSelected(box.isLimits());
        }
    }


}
