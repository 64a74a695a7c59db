/*
 * Lays out, draws and edits one run of text inside a formula. measure derives the size, ascent and
 * tight extents from glyph bounds and font metrics, and returns the stored size for as long as it
 * is non-null. draw and findCaret give an empty word a grey placeholder and a caret slot while its
 * formula is being edited. Each typed character goes through a KeyStrokeProcessor, which matches
 * the end of the text against a static autocorrect table and swaps the matched suffix for a new
 * box, or wraps the preceding box in a script on '_' or '^'. breakWord splits the word's model
 * inside its row, and these edits build on it. Font metrics are cached per Font, and a toolbar
 * sets the tag class of the word that holds the caret.
 */
package org.jallerex.richDoc.math.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JToolBar;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FenceType;
import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.math.model.HSpace;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.NotBox;
import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.math.model.RowBase;
import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CaretResult;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.printing.AbstractFileGraphics;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class MathWordView extends WordViewBase implements IMathBoxView {
	/**
	 * Font size captured by measure; the empty-word placeholder is sized from it.
	 */
	private float fontSize;
	/**
	 * Shift applied to the text when drawing, set by measure; getOffset returns it, so it is null
	 * until the first measure.
	 */
	private Vector wordOffset;

    public MathWordView(MathWord contentElement, ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
        updateStyle(styles, null);
    }
    
    @Override
    public void draw(Point location, DrawContext context) {
    	if (isEmpty()) {
	        // An empty word has nonzero width only while its formula is editing, since measure
	        // gives it Size.ZERO otherwise, so the placeholder is drawn only during editing.
	        if (size.getWidth() > 0) {
		        Rectangle2D.Double rect = new Rectangle(location.plus(getLocation()), size).toAwt();
		        // Light grey fill with a darker grey border marks the empty slot.
		        context.getGraphics().setColor(new Color(240, 240, 240));
		        context.getGraphics().fill(rect);
		        context.getGraphics().setColor(new Color(192, 192, 192));
		        context.getGraphics().draw(rect);
	        }
    	}
    	else {
            super.draw(location, context);
    	}
    }

    /**
     * Fully transparent black; getForeColor uses equals, so only an exact RGBA match of 0,0,0,0
     * triggers the substitute colour.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    
    /**
     * Vertical extents written by measure and returned by the getters below.
     */
    private double ascent;
	private double tightAscent;
	private double tightDescent;
	@Override
    public Color getForeColor(IMeasureContext context) {
        Color c = super.getForeColor(context);
        // Text styled fully transparent is shown as black at alpha 64 while the formula is
        // editing, so hidden text stays faintly visible to the editor.
        if (c.equals(TRANSPARENT) && MathBoxView.getMath(this).isEditing())
            return new Color(0, 0, 0, 64);
        else
            return c;
    }
    
	@Override
	protected Vector getOffset() {
		return wordOffset;
    }

	@Override
	public CaretResult findCaret(Point location, IMeasureContext context) {
        Rectangle bounds = getBounds();
	    // A point anywhere inside an empty word's bounds gives a caret at position 0 with distance
	    // 0, so clicking the placeholder puts the caret in it.
	    if (isEmpty() && bounds.contains(location)) {
	    	return new CaretResult(new Caret(this, 0), 0);
	    }
	    else 
	    	return super.findCaret(location, context);
	}

	/**
	 * Cached "outline" style: null means not read yet. invalidateStyleCache resets it so the next
	 * isOutline call reads the style again.
	 */
	private Boolean outline;
	
	@Override
	public void invalidateStyleCache(IStyles styles) {
		super.invalidateStyleCache(styles);
		outline = null;
	}
	
	@Override
	public Size measure(IMeasureContext context) {
        // The stored size is reused until something clears it, so the fields below are recomputed
        // only when size is null.
        if (size != null)
            return size;
        fontSize = getFontSize(context);
        font = getFont(context);
        FontMetrics metrics = context.getGraphics().getFontMetrics(font);
        baselineAscent = metrics.getAscent();

		if (isEmpty()) {
			// Editing example: fontSize 12 gives a 3 by 12 box, ascent 6, tight ascent 3 and tight
			// descent 4.2. When not editing, the size is zero and so are all the derived extents.
			size = 	MathBoxView.getMath(this).isEditing() ? new Size(fontSize / 4, fontSize) : Size.ZERO;
			ascent = size.getHeight() / 2;
			tightAscent = ascent * 0.5;
			tightDescent = ascent * 0.7;
			wordOffset = Vector.ZERO;
		}
		else {
	        // The same font is passed as both the normal and the drawing font, so the baseline
	        // offset comes from this word's own font.
	        TextBoxMeasureInfo measureInfo = measureText(font, font, getModel().getText(), context, isOutline(context));
	        wordOffset = measureInfo.wordOffset;
	        size = measureInfo.size;
	        ascent = measureInfo.ascent;
			tightAscent = measureInfo.getTightAscent();
			tightDescent = measureInfo.getTightDescent();
		}

		return size;
	}

	private boolean isOutline(IMeasureContext context) {
		if (outline == null) {
			// The style value defaults to false when it is not set.
			outline = getSafeStyleValue("outline", context, false);
		}
		return outline;
	}
	
	/**
	 * Result of measureText: the inked bounds, the box size, the ascent after the baseline shift,
	 * the descent and the offset used when drawing.
	 */
	public static class TextBoxMeasureInfo {
        public Rectangle glyphBounds = Rectangle.EMPTY;
        public double ascent = 0;
        public Size size = Size.ZERO;
        public double baselineOffset = 0;
        public Vector wordOffset = Vector.ZERO;
        double descent;
        
        public TextBoxMeasureInfo() {
		}
        
        public double getTightDescent() {
            // AWT glyph bounds grow downward from the baseline, so the bottom is the ink depth;
            // adding baselineOffset measures it from the shifted baseline. For example, bottom 3
            // and offset 2 give 5.
            return glyphBounds.getBottom() + baselineOffset;
        }

		public TextBoxMeasureInfo(Size size, Rectangle glyphBounds, double ascent, double descent, double baselineOffset, Vector wordOffset) {
			this.size = size;
			this.glyphBounds = glyphBounds;
			this.ascent = ascent;
			this.descent = descent;
			this.baselineOffset = baselineOffset;
			this.wordOffset = wordOffset;
		}
        
        public double getTightAscent() {
            // Glyph tops are negative above the baseline. A top of -9 with offset 2 gives a tight
            // ascent of 7, matching ascent being reduced by the same offset in measureText.
            return -glyphBounds.getTop() - baselineOffset;
        }
    }

    /**
     * Outline stroke width as a fraction of the font size; half of it is added on each side of the
     * glyph bounds. For a 20 pt font the stroke is 0.6 and the margin 0.3.
     */
    private static final double OUTLINE = 0.03;

    public static TextBoxMeasureInfo measureText(Font normalFont, Font font, String text, IMeasureContext context, boolean outline) {
    	Graphics2D g = context.getGraphics();
    	// File graphics are unwrapped so the render context and metrics come from the graphics
    	// they wrap.
    	if (g instanceof AbstractFileGraphics)
    		g = ((AbstractFileGraphics)g).getGraphics();
        GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), text);
        Rectangle glyphBounds = new Rectangle(gv.getVisualBounds());
        double outlineOffset = outline ? OUTLINE * font.getSize() / 2 : 0;
        glyphBounds.inflate(outlineOffset, outlineOffset);
        
        FontMetrics fm = g.getFontMetrics(font);
        
        Rectangle metricBounds = new Rectangle(fm.getStringBounds(text, g));
        // Glyph bounds cover only the ink. Taking the union with the string's advance bounds
        // horizontally, while keeping the glyph's vertical extent, makes the width include spacing
        // such as a trailing blank.
        glyphBounds = glyphBounds.union(
        		new Rectangle(metricBounds.getLeft(), glyphBounds.getTop(), metricBounds.getWidth(), glyphBounds.getHeight()));

        double ascent = fm.getAscent();
        int descent = fm.getDescent();
        // Height comes from the font ascent plus descent rather than the ink, so every word in the
        // same font gets the same height.
        Size size = new Size(glyphBounds.getWidth(), ascent + descent);
        double baselineOffset = getBaselineOffset(g, normalFont);
        ascent -= baselineOffset;
        
        // The drawing shift cancels the left edge of the bounds. Without outline, a left edge of
        // -1 gives an x shift of 1, so the leftmost ink lands at 0.
        Vector wordOffset = new Vector(-glyphBounds.getLeft() + outlineOffset, outlineOffset);
        
        return new TextBoxMeasureInfo(size, glyphBounds, ascent, descent, baselineOffset, wordOffset);
    }
	
	@Override
	protected void drawString(DrawContext context, String text, double x, double y) {
		// Outline mode strokes the glyph outlines with a round-capped pen of width OUTLINE times
		// the font size instead of filling text, then restores the previous stroke so later
		// drawing is unaffected.
		if (isOutline(context)) {
            Stroke oldStroke = context.getGraphics().getStroke();
            context.getGraphics().setStroke(new BasicStroke((float)(OUTLINE * font.getSize()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	        GlyphVector gv = font.createGlyphVector(context.getGraphics().getFontRenderContext(), text);
	        context.getGraphics().draw(AffineTransform.getTranslateInstance(x, y).createTransformedShape(gv.getOutline()));
	        context.getGraphics().setStroke(oldStroke);
		}
		else {
			super.drawString(context, text, x, y);
		}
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
		return tightDescent;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// Callers must not ask this view about children; the call always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds the replacement box for a matched autocorrect key, receiving that key as its
	 * argument.
	 */
	private interface AutoCorrectFactory {
		public IMathBox createElement(String arg);
	}
	
	/**
	 * Calls the class's static createNew(String) by reflection with the key. Any failure,
	 * including a missing method, is rethrown as a RuntimeException.
	 */
	private static class ArgClassAutoCorrectFactory implements AutoCorrectFactory {
		private Class clazz;

		public ArgClassAutoCorrectFactory(Class clazz) {
			this.clazz = clazz;
		}
		
		@Override
		public IMathBox createElement(String arg) {
			try {
				return (IMathBox)clazz.getMethod("createNew", String.class).invoke(null, arg);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}   
		}
	}

	/**
	 * Like the factory above, but calls a static no-argument createNew and ignores the key.
	 */
	private static class ClassAutoCorrectFactory implements AutoCorrectFactory {
		private Class clazz;

		public ClassAutoCorrectFactory(Class clazz) {
			this.clazz = clazz;
		}
		
		@Override
		public IMathBox createElement(String arg) {
			try {
				return (IMathBox)clazz.getMethod("createNew").invoke(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}   
		}
	}

	/**
	 * Maps a text suffix to the factory that replaces it. Later puts for the same key overwrite
	 * earlier ones, so the order of the static block decides the winner.
	 */
	private static Hashtable<String, AutoCorrectFactory> autoCorrectDatabase = new Hashtable<String, AutoCorrectFactory>();
	/**
	 * Keys that are proper prefixes of other keys. They are corrected only when the user signals
	 * the end of the word, so the longer key can still be typed.
	 */
	private static HashSet<String> lazyAutoCorrect = new HashSet<String>();
	
	static {
		ArgClassAutoCorrectFactory fenceBoxFactory = new ArgClassAutoCorrectFactory(FenceBox.class);
		ArgClassAutoCorrectFactory operatorBoxFactory = new ArgClassAutoCorrectFactory(OperatorBox.class);
		ArgClassAutoCorrectFactory symbolBoxFactory = new ArgClassAutoCorrectFactory(SymbolBox.class);
		ArgClassAutoCorrectFactory compBoxFactory = new ArgClassAutoCorrectFactory(CompBox.class);
		ArgClassAutoCorrectFactory overBoxFactory = new ArgClassAutoCorrectFactory(OverBox.class);
		
		for (FenceType t : FenceType.values()) {
			String start = t.getStartType();
			if (start != null) {
				// A multi-character fence start becomes a backslash macro, so "ab" would be keyed
				// as "\ab", while a single character stays literal.
				if (start.length() > 1)
					start = "\\" + start;
				autoCorrectDatabase.put(start, fenceBoxFactory);
			}
		}

		// Single operator and punctuation characters all become OperatorBox instances built from
		// that character.
		for (char c : "+-/=><".toCharArray())
			autoCorrectDatabase.put(String.valueOf(c), operatorBoxFactory);
		
		for (char c : ",;:.!*'?".toCharArray())
			autoCorrectDatabase.put(String.valueOf(c), operatorBoxFactory);

		// Each call registers every synonym given; for example "\qquad" is a quad repeated twice,
		// and the negative flag gives the neg spaces.
		addSpaceCorrect(HSpace.NamedSpace.thin, false, 1, "\\,", "\\thinspace");
		addSpaceCorrect(HSpace.NamedSpace.med, false, 1, "\\:", "\\medspace");
		addSpaceCorrect(HSpace.NamedSpace.thick, false, 1, "\\;", "\\thickspace");
		addSpaceCorrect(HSpace.NamedSpace.quad, false, 1, "\\quad");
		addSpaceCorrect(HSpace.NamedSpace.quad, false, 2, "\\qquad");
		addSpaceCorrect(HSpace.NamedSpace.thin, true, 1, "\\negthinspace");
		addSpaceCorrect(HSpace.NamedSpace.med, true, 1, "\\!", "\\negmedspace");
		addSpaceCorrect(HSpace.NamedSpace.thick, true, 1, "\\negthickspace");

		autoCorrectDatabase.put("\\frac", new ClassAutoCorrectFactory(FractionBox.class));
		autoCorrectDatabase.put("\\not", new ClassAutoCorrectFactory(NotBox.class));
		autoCorrectDatabase.put("\\sqrt", new ClassAutoCorrectFactory(SqrtBox.class));
		autoCorrectDatabase.put("\\array", new ClassAutoCorrectFactory(Array.class));

		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.mathOperators))
			autoCorrectDatabase.put("\\" + s, operatorBoxFactory);
		
		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.accents))
			autoCorrectDatabase.put("\\" + s, overBoxFactory);

		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.mathSymbols))
			autoCorrectDatabase.put("\\" + s, symbolBoxFactory);

		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.symbolCompMacros))
			autoCorrectDatabase.put("\\" + s, compBoxFactory);
		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.textCompMacros))
			autoCorrectDatabase.put("\\" + s, compBoxFactory);
		for (String s : LatexMacroManager.getInstance().getCategoryNames(LatexMacroManager.Category.greekUppercase))
			autoCorrectDatabase.put("\\" + s, new AutoCorrectFactory() {
				@Override
				public IMathBox createElement(String arg) {
					// substring(1) strips the leading backslash from the key before looking up the
					// macro text, and the resulting word is tagged "dim".
					return MathWord.createNew("dim", LatexMacroManager.getInstance().getMacroText(LatexMacroManager.Category.greekUppercase, arg.substring(1)));
				}
			});
		
		// keys that are prefixes of other keys are only corrected lazily
		Set<String> keys = autoCorrectDatabase.keySet();
		// For example, if both "\a" and "\ab" were keys, "\a" would be marked lazy.
		for (String key : keys) {
			for (String prefix : getPrefixes(key, keys)) {
				lazyAutoCorrect.add(prefix);
			}
		}
		
		// Assigned here because the static block runs before the field's declaration further down;
		// that declaration has no initializer, so it leaves this value in place.
		metricsCache = new Hashtable<Font, MathWordView.MetricsEntry>();
	}
	

	/**
	 * One factory per call is shared by all the macro spellings passed in.
	 */
	private static void addSpaceCorrect(final HSpace.NamedSpace space, final boolean negative, final int repeat, String... macros) {
		AutoCorrectFactory factory = new AutoCorrectFactory() {
			@Override
			public IMathBox createElement(String arg) {
				return HSpace.createNew(space, negative, repeat);
			}
		};
		for (String macro : macros)
			autoCorrectDatabase.put(macro, factory);
	}

	private static Set<String> getPrefixes(String key, Set<String> keys) {
		Set<String> set = new HashSet<String>();
		// i stops before key.length(), so only proper prefixes are tested, including the empty
		// string; the key itself is never added.
		for (int i = 0; i < key.length(); i++) {
			String prefix = key.substring(0, i);
			if (keys.contains(prefix))
				set.add(prefix);
		}
		return set;
	}
	
	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
		// A fresh processor per keystroke holds the caret, stroke and context for the helper
		// methods.
		return new KeyStrokeProcessor(caret, stroke, context).processKeyStroke();
	}

	protected Caret fixCaret(Caret caret) {
		// An empty dummy word is merged with neighbouring empty boxes; the caret moves to the
		// surviving child, which the cast requires to be a MathWordView.
		if (isDummy() && getText().length() == 0) {
			RowBase row = getModel().getRow();
			int index = row.indexOf(getModel());
			int newIndex = row.consolidateEmptyBoxes(index);
			return ((MathWordView)getParent().getChild(newIndex)).firstCaret();
		}
		else
			return caret;
	}
	
	private class KeyStrokeProcessor {
		private ActionContext context;
		private KeyStroke stroke;
		private Caret caret;
		
		public KeyStrokeProcessor(Caret caret, KeyStroke stroke, ActionContext context) {
			this.caret = caret;
			this.stroke = stroke;
			this.context = context;
		}

		public Selection processKeyStroke() {
			// Only typed characters are handled here; navigation and other strokes go straight to
			// the superclass.
			if (stroke.getType() != KeyStrokeType.CHAR_TYPED)
				return MathWordView.super.processKeyStroke(caret, stroke, context);
			Document doc = context.getRichView().getDocument();
			try {
				// Groups every model change from one keystroke into one undo step. The finally
				// block closes the group on every return path and on exceptions.
				doc.startUndoGroup("Typing");
				char ch = (char)stroke.getChar();
				String key = getLongestAutocorrectKey(getModel().getText() + ch);
				String shortKey = null;
				// A non-letter first finishes any key already at the end of the text, and the
				// typed character is then dropped. For example, text "x+" with '1' typed corrects
				// "+" and does not insert the '1'.
				if (!Character.isLetter(ch))
					shortKey = getLongestAutocorrectKey(getModel().getText());
				if (shortKey != null)
					return new Selection(processAutoCorrect(caret, shortKey, context, true));
				// '_' and '^' never insert text; they turn the box before the caret into a sub- or
				// superscript base.
				if (ch == '_')
					return makeScript(caret, context, ScriptBox.Part.sub);
				else if (ch == '^')
					return makeScript(caret, context, ScriptBox.Part.sup);
				else if (!getModel().isDummy()) {
					// A space finishes a pending key if there is one, otherwise splits the word at
					// the caret; either way no space character is inserted.
					if (ch == ' ') {
						key = getLongestAutocorrectKey(getModel().getText());
						if (key != null) {
							Caret correctedCaret = processAutoCorrect(caret, key, context, true);
							return new Selection(correctedCaret != null ? correctedCaret : caret);
						}
						return insertSpace(caret, context);
					}
				}
				else if (key == null) {
					getModel().setTagName(getTag(ch));
					return MathWordView.super.processKeyStroke(caret, stroke, context);
				}
				// Otherwise the character is inserted first, then a non-lazy correction is tried
				// with the caret just after it, so prefix keys wait for a longer match.
				Selection newSelection = MathWordView.super.processKeyStroke(caret, stroke, context);
				if (newSelection == null)
					return newSelection;
				Caret correctedCaret = processAutoCorrect(newSelection.getCaret(), key, context, false);
				return correctedCaret != null ? new Selection(correctedCaret) : newSelection;
			}
			finally {
				doc.endUndoGroup();
			}
		}

		private String getLongestAutocorrectKey(String text) {
			// Linear scan over all keys, keeping the longest one the text ends with, or null if
			// none matches.
			String bestKey = null;
			for (String key : autoCorrectDatabase.keySet())
				if (text.endsWith(key) && (bestKey == null || key.length() > bestKey.length()))
					bestKey = key;
			return bestKey;
		}
		
		private Caret processAutoCorrect(Caret caret, String key, ActionContext context, boolean lazy) {
			if (key == null)
				return null;
			if (!lazy && lazyAutoCorrect.contains(key))
				return null;
			// The right split is made first so the caret position is still valid for the second
			// split. The middle word then holds exactly the key; when the key starts the word,
			// breakWord(0) returns this word itself.
			MathWordView rightPart = breakWord(caret.getPosition());
			MathWordView midPart = breakWord(caret.getPosition() - key.length());
			if (key.startsWith("\\")) {
				// Macro aliases are mapped to their base name so a single table entry serves every
				// spelling.
				String base = LatexMacroManager.getInstance().getMacroBaseName(key.substring(1));
				if (base != null)
					key = "\\" + base;
			}
			AutoCorrectFactory factory = autoCorrectDatabase.get(key);
			if (factory == null)
				return null;
			
			RowBase row = getModel().getRow();
			int index = row.indexOf(midPart.getModel());
			row.removeChild(index);
			IMathBox newElement = factory.createElement(key);
			row.addChild(index, newElement);

			// Empty words next to the inserted box are merged so the row does not keep stray
			// placeholders.
			row.consolidateEmptyBoxes(index);

			IMathBoxView newView = (IMathBoxView)context.getRichView().locateView(newElement);
			// The caret goes into the new box's first word when the box can hold one, such as a
			// fraction; otherwise it goes to the start of the text after the key.
			MathWordView newWord = newView.getModel().canContainCaret() ? (MathWordView)CompoundViewElement.findFirstWord(newView) : rightPart;
			return new Caret(newWord, 0);
		}
		
		private Selection makeScript(final Caret caret, final ActionContext context, final ScriptBox.Part scriptIndex) {
			Document doc = context.getRichView().getDocument();
			// One-element array so the Runnable can hand the caret back to this method.
			final Caret[] newCaret = new Caret[1];
			doc.runAtomicAction("Make Script", new Runnable() {
				@Override
				public void run() {
					RowBase row = getModel().getRow();
					int index = row.indexOf(getModel());
					// A dummy word is only a slot, so the script base becomes the box before it,
					// for example a closing fence.
					if (isDummy() && index > 0)
						index--;
					// A mid-word caret splits the word so only the text before the caret becomes
					// the script base.
					if (!caret.isEndOfWord()) {
						breakWord(caret.getPosition());
					}
					IMathBox scriptBody = row.removeChild(index);
					ScriptBox script = ScriptBox.createNew(scriptBody);
					// The base's own row is tidied before the script is put back into the outer
					// row, which is then tidied too.
					script.getChild(ScriptBox.Part.body).consolidateEmptyBoxes(0);
					row.addChild(index, script);
					row.consolidateEmptyBoxes(index);
					MathWordView newBoxView = (MathWordView)ViewElement.findFirstWord(context.getRichView().locateView(
							script.getChild(scriptIndex)));
					newCaret[0] = new Caret(newBoxView, 0);
				}
			});
			
			return new Selection(newCaret[0]);
		}
		
		private Selection insertSpace(Caret caret, ActionContext context) {
			// At position 0 breakWord returns this word, so the caret simply stays at its start.
			MathWordView newBoxView = breakWord(caret.getPosition());
			return new Selection(new Caret(newBoxView, 0));
		}

		private String getTag(char ch) {
			String tag;
			if (Character.isDigit(ch))
				tag = "num";
			else
				tag = "var";
			return tag;
		}
	}

	/**
	 * Splits at position and returns the right-hand view. "abc" at 1 leaves "a" and adds "bc" with
	 * the same tag; at 3 it adds an empty word; at 0 nothing changes.
	 */
	public MathWordView breakWord(int position) {
		if (position == 0)
			return this;

		MathWord model = getModel();
		RowBase row = model.getRow();
		int index = row.indexOf(model);
		String rightText = model.getText().substring(position);
		if (rightText.length() > 0)
			model.setText(model.getText().substring(0, position));
		MathWord newBox = rightText.length() > 0 ? MathWord.createNew(model.getTagName(), rightText) : MathWord.createNew();
		row.addChild(index + 1, newBox);
		// The returned view is taken from the parent at index+1, so the parent must already show a
		// view for the box just added.
		return (MathWordView)getParent().getChild(index + 1);
	}
	
	@Override
	public MathWord getModel() {
		return (MathWord)super.getModel();
	}

	public boolean isDummy() {
		return getModel().isDummy();
	}

	public static boolean isDummy(IMathBoxView view) {
		// Any view that is not a MathWordView counts as non-dummy.
		return view instanceof MathWordView ? ((MathWordView)view).isDummy() : false;  
	}

	@Override
	public void gainingCaret(Caret oldCaret, DrawContext context) {
		updateMathView(oldCaret, context, true);
	}

	@Override
	public void losingCaret(Caret newCaret, DrawContext context) {
		updateMathView(newCaret, context, false);
	}

	private static class MetricsEntry {
		private double baselineOffset, ascent, descent;

		public MetricsEntry(double baselineOffset, double ascent, double descent) {
			this.baselineOffset = baselineOffset;
			this.ascent = ascent;
			this.descent = descent;
		}
	}

	/**
	 * Keyed by Font only, so the render context of the first Graphics2D that asks for a font is
	 * used for it from then on.
	 */
	private static Hashtable<Font, MetricsEntry> metricsCache;
	
	public static double getBaselineOffset(Graphics2D g, Font font) {
		MetricsEntry entry = getMetricsEntry(g, font);
		return entry.baselineOffset;
	}

	public static double getExAscent(Graphics2D g, Font font) {
		MetricsEntry entry = getMetricsEntry(g, font);
		return entry.ascent - entry.baselineOffset;
	}

	public static double getExDescent(Graphics2D g, Font font) {
		MetricsEntry entry = getMetricsEntry(g, font);
		return entry.descent + entry.baselineOffset;
	}

	public static double getDescent(Graphics2D g, Font font) {
	    MetricsEntry entry = getMetricsEntry(g, font);
	    return entry.descent;
	}
	
	public static double getCellHeight(Graphics2D g, Font font) {
		MetricsEntry entry = getMetricsEntry(g, font);
		return entry.ascent + entry.descent;
	}
	
	private static MetricsEntry getMetricsEntry(Graphics2D g, Font font) {
		MetricsEntry entry = metricsCache.get(font);
		if (entry == null) {
	        GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), "x");
	        // The baseline shift is 0.56 of the height of an "x" above the baseline; an "x" top of
	        // -10 gives 5.6. getExAscent and getExDescent move ascent and descent by this amount.
	        double baselineOffset = -new Rectangle(gv.getVisualBounds()).getTop() * 0.56;
	        
	        FontMetrics fm = g.getFontMetrics(font);
	        entry = new MetricsEntry(baselineOffset, fm.getAscent(), fm.getDescent());
			metricsCache.put(font, entry);
		}
		
		return entry;
	}
	
	private void updateMathView(Caret oldCaret, DrawContext context, boolean editing) {
        // Editing state changes only when the caret moves between different formulas; moving
        // within one formula returns early, while a caret from a non-math word still switches it.
        // Invalidation redraws the placeholders and the faint transparent text.
        if (context.getRichView().isEditable()) {
	        IMathView mathView = MathBoxView.getMath(this);
	        if (oldCaret != null && oldCaret.getWord() instanceof MathWordView) {
	        	IMathView otherMathView = MathBoxView.getMath((IMathBoxView)oldCaret.getWord());
	        	if (otherMathView == mathView)
	        		return;
	        }
	        mathView.setEditing(editing);
	        mathView.invalidateContent(context, true);
        }
	}
	
	@Override
	public double getLeadingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) {
		return 0;
	}

	@Override
	public double getTrailingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) {
		return 0;
	}
	
	@Override
	public double getFixedLeadingGap(IMeasureContext context) {
		return 0;
	}

	@Override
	public double getFixedTrailingGap(IMeasureContext context) {
		return 0;
	}
	
	@Override
	public boolean hasToolbar() {
		return true;
	}

	/**
	 * A single combo box of tag classes whose display names are localized. Choosing one retags the
	 * word under the caret and returns focus to the rich view.
	 */
	private static class ToolBar extends JToolBar {
		private static final String[] TEXT_CLASSES = new String[] {
	    	"mtext", "var", "const", "num", "dim", "vec", "mat", "dom", "mathSf" };

		private MyComboBox comboClass;
		private ActionContext context;
		
		public ToolBar(String name, ActionContext context) {
			super(name);
			this.context = context;

	        comboClass = new MyComboBox(TEXT_CLASSES);
	        comboClass.setPreferredSizeByContent(true);
	        comboClass.setRenderer(new SimpleListCellRenderer() {
	    		@Override
	    		protected String getCellText(Object value) {
	    			if (value instanceof String) {
	    				return MyLocalizable.s(MathWordView.class, getLocale(), StringUtils.convertToCase_xX("cls " + value));
	    			}
	    			return super.getCellText(value);
	    		}
	    	});
	        comboClass.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					String tagName = (String) comboClass.getSelectedItem();
					if (tagName != null)
						ToolBar.this.context.getRichView().getCaret().getWord().getWord().setTagName(tagName);
					ToolBar.this.context.getRichView().requestFocusInWindow();
				}
			});
	        
	        
	        add(comboClass);
		}
	}
	
	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
		// Reads oldToolbars[0], so the array must have at least one slot.
		return new JToolBar[] { new ToolbarController(context, oldToolbars[0]).getToolbar() };
	}

	private class ToolbarController extends ToolbarControllerBase {
		public ToolbarController(ActionContext context, JToolBar oldToolbar) {
			super(context, oldToolbar, "mathText");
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
			MyComboBox combo = getToolbar().comboClass;
			// isDummy refers to the enclosing view: a dummy disables the combo and clears its
			// selection, otherwise the combo shows the caret word's tag.
			if (isDummy()) {
				combo.setSelectedItem(null);
				combo.setEnabled(false);
			}
			else {
				combo.setSelectedItem(getCaret().getWord().getModel().getTagName());
				combo.setEnabled(true);
			}
		}
	}
}
