/*
 * Displays one word of a rich document. It measures the word with the graphics context's font
 * metrics and paints it with selection highlighting, an optional shadow and a spelling underline.
 * It also maps mouse points to caret positions and turns key strokes into model edits and new
 * selections. measure caches the size, font and baselineAscent, and draw uses that baseline, so a
 * word must be measured before it is drawn. Key strokes the word cannot handle go to the parent
 * view. The context menu can add a misspelled word to the locale's dictionary through a dialog
 * that previews the inflected forms for the chosen flags.
 */
package org.jallerex.richDoc.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.DocumentEvent;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.VerticalPadding;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.awt.StringPainter;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.spell.InflectionDatabase;
import org.jallerex.utils.spell.InflectionRule;
import org.jallerex.utils.spell.InflectionRuleSet;
import org.jallerex.utils.spell.PersistentEntry;
import org.jallerex.utils.spell.SpellChecker;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.ListUtils;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class WordViewBase extends InlineViewElement {
	public WordViewBase(WordBase model, ICompoundViewElement wBlockElement,
			IStyles styles) {
		// Styles are passed on only when the model has a tag name; otherwise the element gets null
		// styles. The cached font is then cleared so that measure computes it from the context.
		super(model, wBlockElement, model.getTagName() != null ? styles : null);
		font = null;
	}

	@Test
	private static final boolean DRAW_BB = false;

	/**
	 * Hidden words and words outside the clip rectangle paint nothing. For a partial selection,
	 * head is the width of the text before the selection and mid is the width of the selected
	 * text. For "hello" with indexes {1,3}, "h" is drawn at the left in the normal colour, "lo" at
	 * left + head + mid, and "el" at left + head in HIGHLIGHT_TEXT over the highlight box. Because
	 * && binds tighter than ||, the "error" style draws the underline even when printing or
	 * read-only.
	 */
	@Override
	public void draw(Point location, DrawContext context) {
		if (isHidden(context))
			return;
		Rectangle bounds = getBounds().offset(location);
		if (context.getClipRectangle() != null
				&& !bounds.intersects(context.getClipRectangle()))
			return;
		bounds = bounds.offset(getOffset());
		String text = getText(context);
		if (text.length() > 0) {
			Font font = getFont(context);
			context.getGraphics().setFont(font);
			// A fully selected word fills its own highlight only when its parent is not fully
			// selected. Otherwise it paints a background only if its back colour differs.
			if (getSelectionMode() == SelectionMode.FULL
					&& getParent().getSelectionMode() != SelectionMode.FULL) {
				context.getGraphics().setColor(HIGHLIGHT_COLOR);
				context.getGraphics().fill(bounds.toAwt());
			} else if (hasDifferentBack(context)) {
				context.getGraphics().setColor(getBackColor(context));
				context.getGraphics().fill(bounds.toAwt());
			}
			if (getSelectionMode() == SelectionMode.CONTAINS
					|| getSelectionMode() == SelectionMode.STARTS
					|| getSelectionMode() == SelectionMode.ENDS) {
				FontMetrics metrics = context.getGraphics().getFontMetrics(font);
				int[] indexes = indexes(context.getCaret(), context.getAnchor());
				double head = metrics.getStringBounds(text, 0, indexes[0],
						context.getGraphics()).getWidth();
				double mid = metrics.getStringBounds(text, indexes[0],
						indexes[1], context.getGraphics()).getWidth();
				context.getGraphics().setColor(HIGHLIGHT_COLOR);
				context.getGraphics().fill(
						new Rectangle(bounds.getLeft() + head,
								bounds.getTop(), mid, bounds.getHeight())
								.toAwt());
				context.getGraphics().setColor(getForeColor(context));
				if (indexes[0] > 0)
					drawString(context, text.substring(0, indexes[0]), bounds
							.getLeft(), bounds.getTop() + baselineAscent);
				if (indexes[1] < text.length())
					drawString(context, text.substring(indexes[1]), bounds
							.getLeft()
							+ head + mid, bounds.getTop() + baselineAscent);
				context.getGraphics().setColor(HIGHLIGHT_TEXT);
				if (indexes[0] < indexes[1])
					drawString(context, text.substring(indexes[0], indexes[1]),
							bounds.getLeft() + head,
							bounds.getTop() + baselineAscent);
			} else {
				if (ViewElement.isSelected(this, context)) {
					context.getGraphics().setColor(SELECTED_COLOR_TRANSPARENT);
					context.getGraphics().fill(bounds.toAwt());
				}
				if (getSelectionMode() == SelectionMode.FULL)
					context.getGraphics().setColor(HIGHLIGHT_TEXT);
				else
					context.getGraphics().setColor(getForeColor(context));
				drawString(context, text, bounds.getLeft(), bounds.getTop()
						+ baselineAscent);
			}
		}
		if (!context.isPrinting()
				&& context.isEditable() && hasSpellingError() ||
				getStyleValue("error", context, false))
			drawSpellingError(context.getGraphics(), bounds);
	}
	
	/**
	 * When a "shadowColor" style is set, the text is drawn once in that colour, shifted right and
	 * down by 5% of the font size, before the real pass. At 20 pt the shift is 1 unit on each
	 * axis. The caller's colour is restored between the two passes so that the real text keeps it.
	 */
	protected void drawString(DrawContext context, String text, double x, double y) {
		Color shadowColor = (Color) getStyleValue("shadowColor", context);
		if (shadowColor != null) {
			Color old = context.getGraphics().getColor();
			context.getGraphics().setColor(shadowColor);
			double ox = .05 * getFontSize(context);
			double oy = .05 * getFontSize(context);
			new StringPainter(context.getGraphics()).drawString(text, x + ox, y + oy);
			context.getGraphics().setColor(old);
		}
		new StringPainter(context.getGraphics()).drawString(text, x, y);
	}

	@Override
	public WordBase getModel() {
		return (WordBase) super.getModel();
	}

	/**
	 * A view without a word counts as having no spelling error.
	 */
	private boolean hasSpellingError() {
		WordBase word = getWord();
		return word != null ? word.hasSpellingError() : false;
	}

	private static final Icon SPELLING_ERROR = 
		ResourceManager.safeGetIcon("spellingError.png", WordViewBase.class);
		
	/**
	 * Tiles the icon along a 3-pixel strip at the bottom of the word. The strip is clipped to
	 * whole pixels inside the bounds, so the last tile is cut off at the right edge. For left 10.2
	 * and right 40.7 the strip runs from x 11 to 40, which is 29 pixels wide. The previous clip is
	 * restored afterwards.
	 */
	private void drawSpellingError(Graphics2D g, Rectangle bounds) {
		g.setColor(new Color(255, 0, 0));
		int from = MathUtils.ceil(bounds.getLeft());
		int to = MathUtils.floor(bounds.getRight());
		int y = MathUtils.ceil(bounds.getBottom()) - 3;
		Shape oldClip = g.getClip();
		g.clipRect(from, y, to - from, 3);
		int w = SPELLING_ERROR.getIconWidth();
		for (int i = from; i < to; i += w)
			SPELLING_ERROR.paintIcon(null, g, i, y);
		g.setClip(oldClip);
	}

	public String getText() {
		return getWord().getText();
	}
	
	/**
	 * Ligature substitution applies only when printing. Screen rendering and caret maths use the
	 * plain text.
	 */
	protected String getText(IMeasureContext context) {
		return context.isPrinting() ? updateLigature(getText(), context) : getText();
	}

	/**
	 * Index i stands for the character LIGATURE_BASE + i, so "fi" maps to LIGATURE_BASE + 1 and
	 * "fl" to LIGATURE_BASE + 2. Slot 0 is unused.
	 */
	private static final String[] LIGATURE_TABLE = new String[] { null, "fi",
			"fl" };

	private static final char LIGATURE_BASE = 0xf000;

	/**
	 * Does nothing unless the "ligatures" style is true (default false). A pair is replaced only
	 * when the current font can display its mapped character, so text printed in other fonts stays
	 * unchanged.
	 */
	protected String updateLigature(String text, IMeasureContext context) {
		if (!getSafeStyleValue("ligatures",
				context, false))
			return text;
		Font font = getFont(context);
		for (int i = LIGATURE_TABLE.length - 1; i >= 0; --i)
			if (LIGATURE_TABLE[i] != null && font.canDisplay(LIGATURE_BASE + i))
				text = StringUtils.simpleReplace(text, LIGATURE_TABLE[i],
						String.valueOf((char) (LIGATURE_BASE + i)));
		return text;
	}

	/**
	 * Returns the selected range inside this word as [start, end). With CONTAINS, both caret and
	 * anchor lie in this word, so caret 4 and anchor 1 give [1, 4]. With STARTS, the range runs
	 * from whichever of caret or anchor lies in this word to the end of the text. Otherwise (ENDS)
	 * it runs from 0 to that end's position.
	 */
	private int[] indexes(Caret caret, Caret anchor) {
		int[] i = new int[2];
		if (getSelectionMode() == SelectionMode.CONTAINS) {
			i[0] = Math.min(caret.getPosition(), anchor.getPosition());
			i[1] = Math.max(caret.getPosition(), anchor.getPosition());
		} else if (getSelectionMode() == SelectionMode.STARTS) {
			i[0] = caret.getWord() == this ? caret.getPosition() : anchor
					.getPosition();
			i[1] = getText().length();
		} else {
			i[0] = 0;
			i[1] = caret.getWord() == this ? caret.getPosition() : anchor
					.getPosition();
		}
		return i;
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	/**
	 * The size stays cached until something clears it, and a hidden word measures as Size.ZERO.
	 * Width comes from the string bounds of the text as it will be rendered, ligatures included.
	 * Height is ascent plus descent, and the ascent is kept as the baseline offset for draw.
	 */
	@Override
	public Size measure(IMeasureContext context) {
		if (size == null) {
			if (isHidden(context))
				size = Size.ZERO;
			else {
				font = getFont(context);
				String text = getText(context);
				FontMetrics metrics = context.getGraphics().getFontMetrics(font);
				baselineAscent = metrics.getAscent();
				Rectangle2D bounds = metrics.getStringBounds(text, context
						.getGraphics());
				size = new Size(bounds.getWidth(), metrics.getAscent()
						+ metrics.getDescent());
			}
		}
		return size;
	}

	public WordBase getWord() {
		return getModel();
	}

	/**
	 * Returns null before the word has been laid out. It throws if the caret belongs to another
	 * word or lies past the text. The result is a zero-width rectangle at the right edge of the
	 * text before the caret, moved so that its top is 0, then placed at the word's location and
	 * made absolute.
	 */
	public Rectangle getCaretBounds(IMeasureContext context, Caret caret) {
		if (getLocation() == null)
			return null;
		String text = getText();
		if (caret.getWord() == this && caret.getPosition() <= text.length()) {
			Font font = getFont(context);
			FontMetrics metrics = context.getGraphics().getFontMetrics(font);
			Rectangle2D bounds = metrics.getStringBounds(text.substring(0,
					caret.getPosition()), context.getGraphics());
			Rectangle b = new Rectangle(bounds.getX(), -metrics.getAscent(),
					bounds.getWidth(), metrics.getAscent()
							+ metrics.getDescent());
			b = b.offset(new Point(0, -b.getTop()));
			return absolutize(new Rectangle(b.getRight(), b.getTop(), 0, b
					.getHeight()).offset(getLocation()));
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * Character moves stay inside the word. At either end the condition fails, and the stroke
	 * falls through to the parent, which can move into a neighbour. WORD_LEFT jumps to position 0.
	 * WORD_RIGHT jumps to the end only for the last child of its parent; otherwise the parent
	 * handles it. A typed space is also left to the parent.
	 */
	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke,
			ActionContext context) {
		if (stroke.getType() == KeyStrokeType.CHAR_RIGHT) {
			if (caret.getPosition() < getText().length())
				return new Selection(new Caret(this, caret.getPosition() + 1));
		} else if (stroke.getType() == KeyStrokeType.CHAR_LEFT) {
			if (caret.getPosition() > 0)
				return new Selection(new Caret(this, caret.getPosition() - 1));
		} else if (stroke.getType() == KeyStrokeType.WORD_LEFT) {
			if (caret.getPosition() > 0)
				return new Selection(new Caret(this, 0));
		} else if (stroke.getType() == KeyStrokeType.WORD_RIGHT) {
			if (caret.getPosition() < caret.getWord().getModel().getText()
					.length()
					&& caret.getWord().getParent().indexOf(caret.getWord()) == caret
							.getWord().getParent().getChildCount() - 1)
				return new Selection(caret.getWord().lastCaret());
		} else if (stroke.getType() == KeyStrokeType.CHAR_TYPED
				&& stroke.getChar() != ' ') {
			return insertChar(caret, stroke, context.getRichView());
		} else if (stroke.getType() == KeyStrokeType.DELETE_AFTER) {
			return deleteAfter(caret, stroke, context);
		} else if (stroke.getType() == KeyStrokeType.DELETE_BEFORE) {
			// Backspace first tries to remove an empty paragraph. Failing that, it moves one
			// character left, possibly into another word, and deletes forward from there with the
			// BACKSPACE marker set. It returns null when there is nowhere to move.
			Selection newSelection = maybeDeleteEmptyParagraph(context);
			if (newSelection != null)
				return newSelection;
			newSelection = processKeyStroke(caret, new KeyStroke(
					KeyStrokeType.CHAR_LEFT), context);
			if (newSelection != null)
				return newSelection.getCaret().getWord().deleteAfter(
						newSelection.getCaret(),
						new KeyStroke(KeyStrokeType.DELETE_AFTER).putValue(
								BACKSPACE, true), context);
			else
				return null;
		}
		return getParent().processKeyStroke(caret, stroke, context);
	}

	/**
	 * Identity key put on a DELETE_AFTER stroke to mark that it came from backspace. Its value is
	 * passed on to deleteChar.
	 */
	public static final Object BACKSPACE = new Object();

	/**
	 * Never acts inside a RichField, and acts only when this word sits in an empty paragraph of an
	 * editable parent. The sole paragraph of a list item sends the caret to the next item, or past
	 * the list for the last item. The caret is found before the item, or the whole list if it has
	 * one item, is removed.
	 */
	private Selection maybeDeleteEmptyParagraph(ActionContext context) {
		if (context.getRichView() instanceof RichField)
			return null;
		if (getParent() instanceof ParagraphView
				&& ((Paragraph) getParent().getModel()).isEmpty()) {
			Paragraph p = (Paragraph) getParent().getModel();
			VerticalPadding pad = new VerticalPadding();
			ICompoundContentElement parent = p.getContentParent();
			// An empty paragraph in a read-only parent, such as a form's one-line field, stays.
			if (!parent.isEditable())
				return null;
			if (parent instanceof ListItem && parent.getChildCount() == 1) {
				ListItem item = (ListItem) parent;
				List list = (List) item.getContentParent();
				IContentElement nextItem = item.getNextSibling();
				if (nextItem == null)
					nextItem = list.getNextSibling();
				Caret caret = findFirstWord(
						ContentElement.locateView(nextItem, getParent().getParent()
								.getParent().getParent())).firstCaret();
				if (list.getChildCount() == 1)
					list.remove();
				else
					item.remove();
				return new Selection(caret);
			} else {
				// Prefers removing the paragraph outright when a neighbour needs no padding. The
				// caret goes to the start of the next element, which has moved down to index, or
				// to the end of the previous one. If neither neighbour allows this, the paragraph
				// is replaced by a VerticalPadding and the caret goes into its view.
				int index = parent.indexOf(p);
				if (index < parent.getChildCount() - 1
						&& !CompoundContentElement.needsPadding(parent
								.getChild(index + 1), false)) {
					p.remove();
					return new Selection(findFirstWord(
							ContentElement.locateView(parent.getChild(index), getParent()
									.getParent())).firstCaret());
				} else if (index > 0
						&& !CompoundContentElement.needsPadding(parent
								.getChild(index - 1), true)) {
					p.remove();
					return new Selection(findLastWord(
							ContentElement.locateView(parent.getChild(index - 1), getParent()
									.getParent())).lastCaret());
				} else {
					CompoundContentElement.replace(parent, index, pad);
					VerticalPaddingView view = (VerticalPaddingView) pad
							.locateView(getParent().getParent());
					// TODO fire parent changed
					return new Selection(view.firstCaret());
				}
			}
		} else
			return null;
	}

	/**
	 * The edit and any autocorrection run in separate undo groups, "Typing" and "Auto Correct", so
	 * each can be undone on its own. The finally blocks close each group even when an exception is
	 * thrown. Without a document no grouping happens. fixCaret may move the caret into another
	 * word when the paragraph re-splits word boundaries.
	 */
	private Selection insertChar(Caret caret, KeyStroke stroke, RichView view) {
		Document doc = getModel().getDocument();
		if (doc != null)
			doc.startUndoGroup("Typing");
		Caret newCaret = null;
		try {
			WordBase word = getWord();
			word.insertChar((char) stroke.getChar(), caret.getPosition());
			newCaret = new Caret(this, caret.getPosition() + 1);
			newCaret = fixCaret(new Selection(newCaret)).getCaret();
		} finally {
			if (doc != null)
				doc.endUndoGroup();
		}
		if (doc != null)
			doc.startUndoGroup("Auto Correct");
		try {
			Caret corrected = view.maybeAutocorrect(this, newCaret.getPosition());
			if (corrected != null)
				newCaret = corrected;
			return new Selection(newCaret);
		} finally {
			if (doc != null)
				doc.endUndoGroup();
		}
	}

	/**
	 * Inside a paragraph, the paragraph re-evaluates word boundaries after an edit and may return
	 * a caret in a different word. Elsewhere the selection is returned unchanged.
	 */
	protected Selection fixCaret(Selection selection) {
		return getParent() instanceof ParagraphView ? ((ParagraphView) getParent())
				.updateWordBoundary(selection)
				: selection;
	}

	/**
	 * If the style parent forbids deleting content, the stroke is swallowed and null is returned.
	 * An editable word deletes the character after the caret, or hands the stroke to the parent
	 * when the caret is at the end.
	 */
	private Selection deleteAfter(Caret caret, KeyStroke stroke,
			ActionContext context) {
		Selection newSelection = maybeDeleteEmptyParagraph(context);
		if (newSelection != null)
			return newSelection;
		if (!getModel().getStyleParent().isContentDeletable())
			return null;
		// A non-editable word is removed together with its non-editable neighbours. The two scans
		// find the nearest editable Word on each side, and everything strictly between them is
		// removed. For children [W0, X1, X2, W3] with this word at 1, the scans stop at 3 and 0,
		// so children 2 and 1 are removed. An editable Word must exist on both sides for the scans
		// to stop. The caret goes to the start of the left word.
		if (!getModel().areChildrenEditable()) {
			Paragraph p = (Paragraph) getModel().getContentParent();
			int start = p.indexOf(getModel());
			int end = start;
			while (!(p.getChild(end) instanceof Word) || !p.getChild(end).areChildrenEditable())
				++end;
			while (!(p.getChild(start) instanceof Word) || !p.getChild(start).areChildrenEditable())
				--start;
			for (int i = end - 1; i > start; --i)
				p.removeChild(i);
			return ((ParagraphView) getParent())
					.updateWordBoundary(((WordViewBase) context.getRichView()
							.locateView(p.getChild(start))).firstCaret());
		} else if (caret.getPosition() < getText().length()) {
			getWord().deleteChar(caret.getPosition(),
					Boolean.TRUE.equals(stroke.getValue(BACKSPACE)));
			return fixCaret(new Selection(caret));
		} else
			return getParent().processKeyStroke(caret, stroke, context);
	}

	public void gainingCaret(Caret oldCaret, DrawContext context) {
	}

	public void losingCaret(Caret newCaret, DrawContext context) {
	}

	@Override
	public CaretResult findCaret(Point location, IMeasureContext context) {
		// By default a point more than 50 units from the word finds no caret here.
		return findCaret(location, context, 50);
	}

	/**
	 * The location is in the parent's coordinates. For each position 0..length, the caret line at
	 * the right edge of the text before that position is measured against the point. The TreeMap
	 * is keyed by distance, so firstKey gives the closest position. On equal distances the later
	 * position overwrites the earlier one.
	 */
	public CaretResult findCaret(Point location, IMeasureContext context,
			double maxDistance) {
		if (!getModel().canContainCaret())
			return null;
		// The caret of an empty paragraph is found from anywhere in the paragraph: the distance
		// is taken to the paragraph, as a full-width padding does with its row.
		if (getParent() instanceof ParagraphView && ((Paragraph) getParent().getModel()).isEmpty()) {
			double distance = new Rectangle(Point.ZERO, getParent().getSize()).getDistance(location);
			return distance > maxDistance ? null : new CaretResult(firstCaret(), distance);
		}
		Rectangle bounds = getBounds();
		double distance = bounds.getDistance(location);
		if (distance > maxDistance)
			return null;
		location = location.minus(bounds.getTopLeft());
		Font font = getFont(context);
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		String text = getText();
		TreeMap<Double, Integer> distances = new TreeMap<Double, Integer>();
		for (int i = 0; i <= text.length(); ++i) {
			Rectangle charBounds = new Rectangle(metrics.getStringBounds(text
					.substring(0, i), context.getGraphics()));
			charBounds = charBounds.offset(new Point(0, -charBounds.getTop()));
			Rectangle caretBounds = new Rectangle(charBounds.getTopRight(),
					charBounds.getBottomRight());
			distances.put(caretBounds.getDistance(location), i);
		}
		double shortestDist = distances.firstKey();
		int shortestPosition = distances.get(shortestDist);
		return new CaretResult(new Caret(this, shortestPosition), shortestDist);
	}

	public String toString() {
		return getText();
	}

	@Override
	public boolean isEmpty() {
		return getText().length() == 0;
	}

	/**
	 * Unlike measure, this measures the plain text each time, without caching and without
	 * ligatures.
	 */
	@Override
	public double maxWidth(IMeasureContext context) {
		Font font = getFont(context);
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		String text = getText();
		return new Rectangle(metrics.getStringBounds(text, context
				.getGraphics())).getWidth();
	}

	/**
	 * For the three partial modes, only the selected character range is removed from this word's
	 * text. Full and empty selections are handled by the superclass.
	 */
	@Override
	public void deleteSelection(Caret caret, Caret anchor,
			IMeasureContext context) {
		if (getSelectionMode() == SelectionMode.CONTAINS
				|| getSelectionMode() == SelectionMode.STARTS
				|| getSelectionMode() == SelectionMode.ENDS) {
			int[] i = indexes(caret, anchor);
			getWord().delete(i[0], i[1], false);
		} else
			super.deleteSelection(caret, anchor, context);
	}

	/**
	 * The superclass call comes first because indexes reads the mode it stores. A STARTS range
	 * beginning at 0 covers the whole word, so it becomes FULL. An ENDS range ending at 0 covers
	 * nothing, so it becomes EMPTY.
	 */
	@Override
	public void setSelectionMode(Caret caret, Caret anchor, SelectionMode value) {
		// FIXME caret and anchor must be initialized
		super.setSelectionMode(caret, anchor, value);
		if (value == SelectionMode.STARTS) {
			int[] i = indexes(caret, anchor);
			if (i[0] == 0)
				super.setSelectionMode(caret, anchor, SelectionMode.FULL);
		} else if (value == SelectionMode.ENDS) {
			int[] i = indexes(caret, anchor);
			if (i[1] == 0)
				super.setSelectionMode(caret, anchor, SelectionMode.EMPTY);
		}
	}

	/**
	 * Shift applied to the drawing bounds in draw. It is zero here, so subclasses can override it.
	 */
	protected Vector getOffset() {
		return Vector.ZERO;
	}

	@Override
	public Caret firstCaret() {
		return new Caret(this, 0);
	}

	@Override
	public Caret lastCaret() {
		return new Caret(this, getText().length());
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent e) {
		return new ContextMenuController(context).getContextMenu();
	}

	/**
	 * Word entries are added after the inherited items. A separator and then a title naming the
	 * word are inserted above them, at the index where they begin, but only if at least one entry
	 * was added. The "addToDictionary" entry appears only for a word with a spelling error.
	 */
	private class ContextMenuController extends
			InlineViewElement.ContextMenuController {
		public ContextMenuController(ActionContext context) {
			super(context);
		}

		@Override
		protected void createMenu() {
			super.createMenu();
			WordBase model = getWord();
			if (model == null)
				return;
			int index = menu.size();
			if (model.hasSpellingError()) {
				menu.add(new JMenuItem(new AbstractAction(s("addToDictionary") + "...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						addToDictionary();
					}
				}));
			}
			if (menu.size() > index) {
				menu.add(index++, new JSeparator());
				menu.add(index++, new MenuTitle(s("wordX", model.getText())));
			}
		}

		/**
		 * The dialog starts from the word's text and the model's locale. On OK, the edited base
		 * form and the selected flags become a new entry in the spell checker's map for that
		 * locale, keyed by its persistent value. The view is then spell-checked again so that the
		 * new entry takes effect.
		 */
		private void addToDictionary() {
			Locale locale = getModel().getLocale();
			RichView richView = getRichView();
			AddToDictionaryDialog dlg = new AddToDictionaryDialog(MySwingUtils
					.getFrameAncestor(richView), getText(), locale);
			if (MyDialog.launchOkCancelDialog(richView, s("addToDictionary"),
					dlg, dlg.getInfos())) {
				DTreeMap<DString, PersistentEntry> map = 
					SpellChecker.getMap(locale);
				PersistentEntry entry = new PersistentEntry(dlg.getText(), dlg
						.getFlags(), true);
				map.put(entry.getValuePersistent(), entry);
				richView.spellCheck();
			}
		}
	}

	/**
	 * The left side holds the base-form field and the list of flags; the right side lists the
	 * inflected forms. leftPanel is created by its field initializer, so it exists before the
	 * constructor uses it. collectFlags(locale) loads rules before the first updateModel, which
	 * depends on it. Editing the field rebuilds the inflection list and refreshes the flag list so
	 * that its previews follow the new text. Toggling a flag rebuilds the inflection list.
	 */
	private static class AddToDictionaryDialog extends MyPanel {
		@SuppressWarnings("unchecked")
		public AddToDictionaryDialog(Frame frame, String text, Locale locale) {
			super(new BorderLayout());
			list = new ArrayList<String>();
			model = new ListListModel(list);
			add
			(
				new MySplitPane
				(
					MySplitPane.HORIZONTAL_SPLIT,
					leftPanel,
					new CompactTitlePanel
					(
						s("inflectedForms"),
						new JScrollPane
						(
							listInflections = new JList(model)
						)
					)			
				),
				BorderLayout.CENTER		
			);
			field = new MyTextField(text);
			Set<String> flags = collectFlags(locale);
			final ListListModel flagsModel = new ListListModel(CollectionUtils.createList(flags));
			listFlags = new JList(flagsModel);
			field.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
				@Override
				public void update(DocumentEvent e) {
					updateModel();
					flagsModel.fireListChanged();
				}
			});
			leftPanel.top(new CompactTitlePanel(s("baseForm"), field));
			leftPanel.center(new CompactTitlePanel(s("flags"), new JScrollPane(listFlags)));
			ListUtils.installToggleEditor(listFlags, setFlags, new Runnable() {
				@Override
				public void run() {
					updateModel();
					
				}
			}, new ListUtils.ListCheckRenderer(setFlags) {
				@Override
				protected String getCellText(Object value) {
					// Each flag's row previews every form its prefix or suffix rules produce from
					// the current base form, whether or not the flag is ticked. Rules that do not
					// apply return null and are skipped.
					String flag = (String) value;
					String text = field.getText();
					ArrayList<String> inflections = new ArrayList<String>();
					for (InflectionRuleSet set : CollectionUtils.concatenatedCollectionIterable
					(
						rules.prefixRules(),
						rules.suffixRules()
					))
						if (String.valueOf(set.getFlag()).equals(flag)) {
							for (InflectionRule rule : set) {
								String inflection = rule.getInflectedForm(text);
								if (inflection != null)
									inflections.add(inflection);
							}
						}
					return "<html><code>" + flag + " </code> <i>"
						+ StringUtils.join(inflections, ", ") + "</i></html>";
				}
			});
			updateModel();
		}
		
		public MyDialog.LayoutInfo[] getInfos() {
			return new MyDialog.LayoutInfo[] { new MyDialog.LayoutInfo(listFlags, "flags", 200,
					200),
					new MyDialog.LayoutInfo(listInflections, "inflections", 200,
							200) };
		}

		/**
		 * Only ticked flags contribute. The LinkedHashSet drops duplicates while keeping prefix
		 * forms before suffix forms, and the base form itself is removed from the preview.
		 */
		protected void updateModel() {
			list.clear();
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			String text = field.getText();
			addInflections(set, text, rules.prefixRules());
			addInflections(set, text, rules.suffixRules());
			set.remove(text);
			list.addAll(set);
			model.fireListChanged();
		}

		/**
		 * Flags the user has ticked. It is shared by the toggle editor, the cell renderer,
		 * updateModel and getFlags.
		 */
		HashSet<String> setFlags = new HashSet<String>();

		private ArrayList<String> list;

		private ListListModel<String> model;

		private InflectionDatabase rules;

		private MyTextField field;

		private BLPanel leftPanel = new BLPanel(5);

		private JList listInflections;

		private JList listFlags;

		public String getText() {
			return field.getText();
		}

		/**
		 * Joins the ticked flags with no separator, in the order the rule sets list them, prefix
		 * rules first and without duplicates.
		 */
		public String getFlags() {
			Set<String> flags = new LinkedHashSet<String>();
			collectFlags(flags, rules.prefixRules());
			collectFlags(flags, rules.suffixRules());
			return StringUtils.join(flags, "");
		}

		private void collectFlags(Set<String> flags,
				Collection<InflectionRuleSet> ruleSet) {
			for (InflectionRuleSet set : ruleSet)
				if (setFlags.contains(String.valueOf(set.getFlag())))
					flags.add(String.valueOf(set.getFlag()));
		}

		private void addInflections(Set<String> inflections, String text,
				Collection<InflectionRuleSet> ruleSet) {
			for (InflectionRuleSet set : ruleSet)
				if (setFlags.contains(String.valueOf(set.getFlag())))
					for (InflectionRule rule : set) {
						String inflection = rule.getInflectedForm(text);
						if (inflection != null)
							inflections.add(inflection);
					}
		}

		/**
		 * Besides returning every flag of the locale's prefix and suffix rules, this also stores
		 * those rules in the rules field, which the rest of the dialog reads.
		 */
		private Set<String> collectFlags(Locale locale) {
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			rules = SpellChecker.getRules(locale);
			fillSet(set, rules.prefixRules());
			fillSet(set, rules.suffixRules());
			return set;
		}

		private void fillSet(Set<String> flags,
				Collection<InflectionRuleSet> set) {
			for (InflectionRuleSet ruleSet : set)
				flags.add(String.valueOf(ruleSet.getFlag()));
		}
	}
}
