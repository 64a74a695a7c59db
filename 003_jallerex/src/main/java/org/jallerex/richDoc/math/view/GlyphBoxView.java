/*
 * Draws one glyph chosen by the model's text from the static GLYPHS registry. An entry is either a
 * predefined symbol drawn by SymbolGlyphProxy or a string drawn in the current font. Unknown keys
 * fall back to EMPTY_GLYPH. measure sets the font, asks the glyph for its inner size and tight
 * ascent, and caches them with the font's ascent. draw and the ascent getters read that cache, so
 * measure must come first.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Font;
import java.util.Hashtable;

import org.jallerex.richDoc.math.model.GlyphBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class GlyphBoxView extends MathBoxView {
    /**
     * getInnerSize gives the glyph's own extent and getTightAscent the part above its baseline.
     * draw receives the top-left of that inner box.
     */
    protected static interface IGlyph {
        void draw(Point location, DrawContext context, GlyphBoxView view,
        		double fontSize);
        Size getInnerSize(IMeasureContext context, double fontSize);
        double getTightAscent(IMeasureContext context, double fontSize, Font font);
    }
    protected static final IGlyph EMPTY_GLYPH = new IGlyph() {
		public void draw(Point location, DrawContext context,
				GlyphBoxView view, double fontSize) {
		}
		public Size getInnerSize(IMeasureContext context, double fontSize) {
			// The placeholder is a tenth of the font size each way, sitting half above the
			// baseline, and draws nothing.
			return new Size(fontSize/10, fontSize/10);
		}
		public double getTightAscent(IMeasureContext context, double fontSize,
				Font font) {
			return getInnerSize(context, fontSize).getHeight()/2;
		}
    };
    protected static class PredefinedGlyph implements IGlyph {
		private SymbolGlyphProxy proxy;
		public PredefinedGlyph(SymbolGlyphProxy proxy) {
			this.proxy = proxy;
		}
		public void draw(Point location, DrawContext context, GlyphBoxView view,
				double fontSize) {
			proxy.draw(location, context, fontSize, view);
		}
		public Size getInnerSize(IMeasureContext context, double fontSize) {
			return proxy.measure(fontSize);
		}
		public double getTightAscent(IMeasureContext context, double fontSize,
				Font font) {
			return proxy.getTightAscent(fontSize);
		}
    }
    protected static class TextGlyph implements IGlyph {
    	private String text;
		public TextGlyph(String text) {
			this.text = text;
		}
		public void draw(Point location, DrawContext context,
				GlyphBoxView view, double fontSize) {
			// Each method re-measures the text with the Graphics' current font and ignores the
			// fontSize and font arguments, so callers must set the font first.
			MathWordView.TextBoxMeasureInfo info = MathWordView.measureText(context.getGraphics().getFont(),
					context.getGraphics().getFont(), text, context, false);
			// Moves from the inner box's top down by the tight ascent, then adjusts by the font's
			// baseline offset, to reach the baseline drawString expects.
			Point p = location.plus(info.wordOffset).
					plus(0, info.getTightAscent()+
					MathWordView.getBaselineOffset(context.getGraphics(), context.getGraphics().getFont()));
			context.getGraphics().drawString(text, (float)p.getX(), (float)p.getY());
		}

		public Size getInnerSize(IMeasureContext context, double fontSize) {
			MathWordView.TextBoxMeasureInfo info = MathWordView.measureText(context.getGraphics().getFont(),
					context.getGraphics().getFont(), text, context, false);
			// Width is the measured text width, and height is only the ink extent, tight ascent
			// plus tight descent.
			return new Size(info.size.getWidth(), info.getTightAscent()+info.getTightDescent()); 
		}

		public double getTightAscent(IMeasureContext context,
				double fontSize, Font font) {
			MathWordView.TextBoxMeasureInfo info = MathWordView.measureText(context.getGraphics().getFont(),
					context.getGraphics().getFont(), text, context, false);
			return info.getTightAscent();
		}
    }

    private double ascent, tightAscent;
    private Size innerSize;
    /**
     * A static table shared by all views, keyed by alias. Registering the same key again replaces
     * the earlier entry.
     */
    protected static Hashtable<String, IGlyph> GLYPHS = new Hashtable<String, IGlyph>();
    protected static void register(String... glyphs) {
    	for(String glyph : glyphs)
    		register(glyph);
    }
    protected static void register(String glyph) {
    	register(glyph, glyph, false);
    }
    protected static void register(String glyph, boolean mirror) {
    	register(glyph, glyph, mirror);
    }
	/**
	 * The alias is the lookup key and glyph is the symbol the proxy draws, so one symbol can be
	 * found under several names.
	 */
	protected static void register(String alias, String glyph, boolean mirror) {
    	GLYPHS.put(alias, new PredefinedGlyph(new 
    			SymbolGlyphProxy(glyph, mirror)));
    }
    protected static void registerText(String text) {
    	GLYPHS.put(text, new TextGlyph(text)); 
    }
    protected static void registerText(String text, char c) {
    	// Stored under text but drawn as the single character c.
    	GLYPHS.put(text, new TextGlyph(String.valueOf(c))); 
    }
    protected static void registerText(String... texts) {
    	for(String text : texts)
    		registerText(text);
    }

	public GlyphBoxView(IContentElement contentElement, ICompoundViewElement parent, Styles styles) {
		super(contentElement, parent, null);
	}

	@Override
	public GlyphBox getModel() {
		return (GlyphBox)super.getModel();
	}

	protected IGlyph getGlyph() {
		IGlyph shape = GLYPHS.get(getModel().getText());
		// Any text without a registered glyph draws as EMPTY_GLYPH.
		return shape!=null ? shape :EMPTY_GLYPH; 
	}
	@Override
	public void draw(Point location, DrawContext context) {
		Rectangle bounds = prepareDraw(location, context);
		if (bounds == null)
			return;
		context.getGraphics().setFont(getFont(context));
        context.getGraphics().setColor(getForeColor(context));
        // The glyph top goes tightAscent above the line at ascent: with ascent 12 and tightAscent
        // 8 it starts 4 below the bounds' top.
        getGlyph().draw(bounds.getTopLeft().plus(0, ascent-tightAscent), context, this, getFontSize(context));
	}

	@Override
	public float getFontSize(IMeasureContext context) {
		// The style font size is scaled by FenceBoxView's factor for the model's size.
		return super.getFontSize(context)*FenceBoxView.getScaleFactor(getModel().getSize());
	}

    @Override
    public Size measure(IMeasureContext context) {
    	if (size==null) {
        	IGlyph glyph = getGlyph();
        	Font font = getFont(context);
        	// The font is set before querying the glyph because TextGlyph measures with the
        	// Graphics' current font.
        	context.getGraphics().setFont(font);
        	float fontSize = getFontSize(context);
        	innerSize = glyph.getInnerSize(context, fontSize);
            ascent = MathWordView.getExAscent(context.getGraphics(), font);
            tightAscent = glyph.getTightAscent(context, fontSize, font);
            // Width comes from the glyph, but height is the font's full cell height, so glyph
            // boxes line up with text cells.
            return size = new Size(innerSize.getWidth(), MathWordView.getCellHeight(context.getGraphics(), font)); 
        }
		return size;
    }
    @Override
	public double getAscent() {
		return ascent;
	}
    @Override
	public double getTightAscent() {
		return tightAscent;
	}
    @Override
	public double getTightDescent() {
		// Descent below the baseline is the inner height less the tight ascent. innerSize exists
		// only after measure.
		return innerSize.getHeight()-tightAscent;
	}
	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// This view has no children, so the question is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canContainCaret() {
		return false;
	}
}
