/*
 * Displays and edits a TextEditorModel as a grid of fixed-size character cells, with an optional
 * line-number gutter, highlight attributes, a selection and a blinking caret. The constructor
 * installs a MouseController and a KeyboardController, which call back through the
 * ControllerInterface methods to move the caret, select text and scroll. setModel registers a
 * model listener and a HighlightMediator, then calls updateRange to size the component and the
 * gutter; later model events repaint the affected lines and move the caret through setCaret.
 * Positions are kept as (character index, line) and turned into pixels by expanding tabs to stops
 * every four columns. A static registry maps file extensions to highlighter factories that are
 * used after the built-in ones.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.textEditor.highlight.CppFileHighlighter;
import org.jallerex.utils.misc.textEditor.highlight.HighlightMediator;
import org.jallerex.utils.misc.textEditor.highlight.Highlighter;
import org.jallerex.utils.misc.textEditor.highlight.HtmlFileHighlighter;
import org.jallerex.utils.misc.textEditor.highlight.JavaFileHighlighter;
import org.jallerex.utils.misc.textEditor.highlight.XmlFileHighlighter;
import org.jallerex.utils.swing.MySwingUtils;

public class TextWidget extends JComponent implements Scrollable, ControllerInterface{
	/**
	 * Null until setModel; getLineCount treats a null model as zero lines.
	 */
	private TextEditorModel model;
	/**
	 * Pixel height of one text line (ascent + descent + leading), set by setFont.
	 */
	private int charHeight;
	private boolean showLineNumbers;
	/**
	 * Every column is this many pixels wide (the rounded width of a space), so the layout assumes
	 * a monospaced font.
	 */
	private int charWidth;
	private int ascent;
	/**
	 * The caret is the moving end and the anchor the fixed end of the selection; when they are
	 * equal nothing is selected. x is a character index within the line, y a line index.
	 */
	protected Caret anchor=new Caret(0, 0), caret=new Caret(0, 0);
	private Font font;
	private Color selBack=UIManager.getColor("TextPane.selectionBackground"), selFore=UIManager.getColor("TextPane.selectionForeground");
	private boolean editable=true;

	
	public TextWidget() {
		// setFont must run first because it sets charHeight and charWidth, which painting and
		// updateRange divide and multiply by.
		setFont(new Font("Lucida console", Font.PLAIN, UIManager.getFont("TextPane.font").getSize()));
		setOpaque(true);
		setFocusable(true);
		setBorder(new EmptyBorder(3,3,3,3));
		new MouseController(this).install(this);
		// Without this, Tab would move focus instead of reaching the keyboard listener.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyboardController(this));
		caretTimer.start();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		caretTimer.start();
	}

	@Override
	public void removeNotify() {
		caretTimer.stop();
		super.removeNotify();
	}
	
	private Font fontIt;
	private Font fontBf;

	@Override
	public void setFont(Font font) {
		this.font=font;
		// Italic and bold variants are derived once here so drawString can switch fonts per
		// highlight run without deriving them again.
		fontIt = font.deriveFont(Font.ITALIC);
		fontBf = font.deriveFont(Font.BOLD);
		Graphics g=MySwingUtils.createCompatibleGraphics();
		FontMetrics f=g.getFontMetrics(font);
		ascent = f.getAscent();
		charHeight= f.getAscent()+f.getDescent()+f.getLeading();
		charWidth=MathUtils.round(f.getStringBounds(" ", g).getWidth());
	}

	private boolean caretBlinkOn;
	/**
	 * Flips the blink phase every 500 ms and repaints only the caret rectangle; setCaret restarts
	 * it so the caret shows at once after a move.
	 */
	private Timer caretTimer = new Timer(500, new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			caretBlinkOn = !caretBlinkOn;
			repaintCaret();
		}
	});

	/**
	 * Bounds are one pixel wide and one line tall, in text coordinates without insets or gutter;
	 * repaintCaret adds those offsets, while paintCaret relies on paintComponent having translated
	 * the graphics.
	 */
	public Rectangle getCaretBounds() {
		if (caret == null)
			return null;
		Point p = logicalToDevice(caret);
		return new Rectangle(p.x, p.y, 1, charHeight);
	}

	/**
	 * Walks the first x characters, jumping to the next multiple of the tab size on a tab; columns
	 * past the line end count as spaces. Example: "a\tb" with x=3 gives 1, then 1+4-1=4, then 5,
	 * so 5*charWidth. A line index past the end maps to column 0 below the last line.
	 */
	public Point logicalToDevice(Caret c) {
		if (c.getY() >= getLineCount())
			return new Point(0, getLineCount()*charHeight);
		String text = getModel().getLine(c.getY()).getText();
		int tabSize = getTabSize();
		int w = 0;
		for (int i = 0; i < c.getX(); i++) {
			char ch = i < text.length() ? text.charAt(i) : ' ';
			if (ch == '\t')
				w += tabSize - w % tabSize;
			else
				w++;
		}
		return new Point(w * charWidth, c.getY() * charHeight);
	}

	protected void repaintCaret() {
		Rectangle r = getCaretBounds();
		if (r == null)
			return;
		Insets insets = getInsets();
		r.x += insets.left + lineNumberWidth;
		r.y += insets.top;
		// Grows by one pixel on each side so antialiased edges of the old caret are also erased.
		r.grow(1, 1);
		repaint(r);
	}

	protected void repaintSelection() {
		if (caret == null || anchor == null)
			return;
		Point s = logicalToDevice(selStart());
		Point e = logicalToDevice(selEnd());
		Insets insets = getInsets();
		// Repaints full-width rows from the first to the last selected line rather than the exact
		// selected text.
		repaint(insets.left, s.y+insets.top, getWidth(), e.y - s.y + charHeight);
	}

	private Caret selStart() {
		if (caret == null || anchor == null)
			return null;
		return isBefore(caret, anchor) ? caret : anchor;
	}

	private Caret selEnd() {
		if (caret == null || anchor == null)
			return null;
		return isBefore(caret, anchor) ? anchor : caret;
	}

	/**
	 * Compares lines first, then columns; equal positions return false.
	 */
	public boolean isBefore(Caret c1, Caret c2) {
		if (c1.getY() < c2.getY())
			return true;
		if (c1.getY() > c2.getY())
			return false;
		return c1.getX() < c2.getX();
	}

	/**
	 * Turns a mouse point into a caret and changes the passed point in place. It returns null when
	 * there are no lines. Adding half a column rounds to the nearest boundary: with charWidth 8
	 * and an x of 13 after the offsets, (13+4)/8 gives column 2. realToTabPos then maps that
	 * display column back to a character index.
	 */
	protected Caret findPosition(Point point) {
		int lineCount = getLineCount();
		if (lineCount == 0)
			return null;
		Insets insets = getInsets();
		point.x -= insets.left + lineNumberWidth;
		point.y -= insets.top;
		// Clicks above or below the text clamp to the first or last line.
		int y = Math.max(0, Math.min(point.y / charHeight, lineCount - 1));
		int x = Math.max(0, (point.x + charWidth / 2) / charWidth);
		x = realToTabPos(x, y);
		return new Caret(x, y);
	}

	private int getLineCount() {
		return model != null ? model.getLineCount() : 0;
	}

	@Override
	protected void paintComponent(Graphics g1) {
		Graphics2D g=(Graphics2D)g1;
		MySwingUtils.setTextAntialiasing(g, true);
		g.setColor(Color.WHITE);
		Rectangle clip = g.getClipBounds();
		if (isOpaque())
			g.fillRect(lineNumberWidth, 0, getWidth()-lineNumberWidth, getHeight());
		Caret selStart = selStart();
		Caret selEnd = selEnd();
		Insets insets = getInsets();
		// First and last lines touched by the clip, both clamped to the last line. Example:
		// clip.y=50, top inset 3, charHeight 16 gives (50-3)/16 = 2. The end computation adds
		// charHeight-1 so a partly visible bottom line is included.
		int startLine = Math.min((clip.y-insets.top) / charHeight, getLineCount() - 1);
		int endline = Math.min((clip.y-insets.top + clip.height+charHeight-1) / charHeight, getLineCount() - 1);

		// From here on, coordinates start inside the border.
		g.translate(insets.left, insets.top);
		if (lineNumberWidth > 0) {
			g.setColor(new Color(232, 240, 236));
			g.fillRect(0, 0, lineNumberWidth, getHeight());
			
			String n;
			int w;
			g.setFont(getLineNumberFont());
			g.setColor(new Color(0, 0, 128));
			FontMetrics fm = g.getFontMetrics();
			int ascent = fm.getAscent();
			int h = fm.getAscent() + fm.getDescent()+fm.getLeading();
			for (int i=startLine; i<=endline; i++) {
				n = String.valueOf(i+1);
				w = MathUtils.round(fm.getStringBounds(n, g).getWidth());
				// Right-aligns each number 7 px left of the gutter edge and centres the smaller
				// gutter font vertically within a text line.
				g.drawString(n, lineNumberWidth-7-w, i*getCharHeight()+ascent+(charHeight-h)/2);
			}
			// Shifts the origin past the gutter so all text drawing below can start at x = 0.
			g.translate(lineNumberWidth, 0);
		}
		synchronized (this) {
			if (getLineCount() > 0) {
				int y = startLine * charHeight;
				for (int i = startLine; i <= endline; i++) {
					ILine line = model.getLine(i);
					// Picks one of the paint variants from where line i lies relative to the
					// selection: before or after it, at its start or end, inside it, or holding
					// all of it.
					if (selStart == null || selStart.equals(selEnd)) //selection length == 0
						paintOutside(g, y, line);
					else //selection length != 0
						if (i == selStart.getY())
							if (i == selEnd.getY()) //selection within one line
								paintSingleLineSel(g, selStart.getX(), selEnd.getX(), y, line);
							else //selection starts here
								paintStart(g, selStart.getX(), y, line);
						else if (i == selEnd.getY()) //selection ends here
							paintEnd(g, selEnd.getX(), y, line);
						else if (selStart.getY() < i && i < selEnd.getY()) //selection continues here
							paintInside(g, y, line);
						else
							paintOutside(g, y, line);
					y += charHeight;
				}
			}
		}
		paintCaret(g);
		// Undoes only the gutter shift, so the post painter draws with its origin inside the
		// border at the left edge of the gutter.
		g.translate(-lineNumberWidth, 0);
		if (postPainter != null)
			postPainter.paint(g);
	}

	/**
	 * Hook for extra drawing over the finished text and caret, set through setPostPainter.
	 */
	public interface Painter {
		void paint(Graphics2D g);
	}

	private Painter postPainter;

	public void setPostPainter(Painter postPainter) {
		this.postPainter = postPainter;
	}

	private void paintCaret(Graphics g) {
		// The caret is drawn only in the "on" blink phase, and only when the widget has focus and
		// is editable.
		if (caretBlinkOn && hasFocus() && isEditable()) {
			Rectangle c = getCaretBounds();
			if (c == null)
				return;
			Color oldColor = g.getColor();
			g.setColor(Color.BLACK);
			g.fillRect(c.x, c.y, c.width, c.height);
			g.setColor(oldColor);
		}
	}

	private void paintSingleLineSel(Graphics2D g, int i1, int i2, int y, ILine line) {
		// Draws the unselected prefix to learn its end column x1, measures the column x2 of the
		// selection end, fills the background between them and then draws the selected part and
		// the rest. For "ab\tc" with i1=1 and i2=3: x1=1, x2=5, and the fill spans 4 columns.
		int x1 = drawString(g, line, 0, y, 0, i1, false);
		int x2 = getExtent(line.getText().substring(0, i2));
		g.setColor(selBack);
		g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(x1 * charWidth, y, (x2 - x1) * charWidth, charHeight).toAwt());
		drawString(g, line, x1, y, i1, i2, true);
		drawString(g, line, x2, y, i2, line.getText().length(), false);
	}

	private void paintStart(Graphics2D g, int i, int y, ILine line) {
		String text = line.getText();
		int x1 = getExtent(text.substring(0, i));
		int x2 = getExtent(text.substring(i), x1);
		g.setColor(selBack);
		// The fill runs charHeight/2 pixels past the last character, so a selection that starts at
		// a line end still shows a mark.
		g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(x1 * charWidth, y, (x2 - x1) * charWidth + charHeight / 2, charHeight).toAwt());
		drawString(g, line, 0, y, 0, i, false);
		drawString(g, line, x1, y, i, text.length(), true);
	}

	private void paintEnd(Graphics2D g, int i, int y, ILine line) {
		int x1 = getExtent(line.getText().substring(0, i));
		g.setColor(selBack);
		// The selection covers from column 0 up to the end index; only that part gets the
		// selection background.
		g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(0.0, y, x1 * charWidth, charHeight).toAwt());
		drawString(g, line, 0, y, 0, i, true);
		drawString(g, line, x1, y, i, line.getText().length(), false);
	}

	private void paintInside(Graphics2D g, int y, ILine line) {
		// The whole line is selected; the fill again extends half a line height past the text.
		int x = getExtent(line.getText());
		g.setColor(selBack);
		g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(0.0, y, x * charWidth + charHeight / 2, charHeight)
				.toAwt());
		drawString(g, line, 0, y, 0, line.getText().length(), true);
	}

	private void paintOutside(Graphics2D g, int y, ILine line) {
		drawString(g, line, 0, y, 0, line.getText().length(), false);
	}

	/** returns x position (in columns) after the drawn text */
	private int drawString(Graphics2D g, ILine line, int x, int y, int from, int to, boolean selection) {
		// Walks the highlight parts: part i covers [partStart(i), partStart(i+1)), and the last
		// part ends at the text length. Only the overlap with [from, to) is drawn, and each piece
		// starts at the column the previous piece returned, so tab stops stay aligned to the line
		// start.
		String lineText = line.getText();
		int parts = line.getPartCount();
		int f = 0;
		for (int i = 0; i < parts; i++) {
			int t = i < parts - 1 ? line.getPartStart(i + 1) : lineText.length();
			if (f < to && t > from) {
				int ff = Math.max(f, from);
				int tt = Math.min(t, to);
				x = drawString(g, lineText.substring(ff, tt), x, y, selection, line.getPartAttribute(i));
			}
			f = t;
		}
		return x;
	}

	private int drawString(Graphics2D g, String text, int x, int y, boolean selection, Attribute attribute) {
		// The -1 limit keeps trailing empty tokens, so a trailing tab still advances the column.
		// Each tab lies between two tokens, so every token after the first starts at the next tab
		// stop. Example: x=2 and "ab\tc" draw "ab" at 2, move to 4, then 4+4-0=8, and draw "c",
		// returning 9.
		String[] tokens = text.split("\t", -1); //$NON-NLS-1$
		BooleanGauge first = new BooleanGauge(true);
		g.setColor(selection ? selFore : attribute.getColor());
		int px = x;
		Font f;
		// Italic takes precedence over bold; a run flagged with both is drawn italic only.
		if (attribute.getFlags().contains(AttributeFlag.Italic))
			f = fontIt;
		else if (attribute.getFlags().contains(AttributeFlag.Bold))
			f = fontBf;
		else
			f = font;
		g.setFont(f);
		for (String token : tokens) {
			if (!first.reset())
				x=x+getTabSize()-x%getTabSize();
			g.drawString(token, x * charWidth, y + ascent);
			x += token.length();
		}
		// Underline and the spelling mark span the whole run, from its start column px to its end
		// column x, tab gaps included.
		if (attribute.getFlags().contains(AttributeFlag.Underlined))
			g.drawLine(px * charWidth, y + charHeight - 2, x * charWidth, y + charHeight - 2);
		if (attribute.getFlags().contains(AttributeFlag.SpellingError))
			drawSpellingError(g, new Rectangle(px * charWidth, y + charHeight - 3, (x - px) * charWidth, 0));
		return x;
	}

	/**
	 * Wavy mark image loaded from the resources next to this class and tiled under misspelled
	 * runs.
	 */
	private static final Icon SPELLING_ERROR = ResourceManager.safeGetIcon(
			"spellingError.png", TextWidget.class); //$NON-NLS-1$

	private void drawSpellingError(Graphics2D g, java.awt.Rectangle bounds) {
		int from = bounds.x;
		int to = bounds.x + bounds.width;
		int y = bounds.y;
		Shape oldClip = g.getClip();
		// Clips to a 3-pixel strip so the last tile is cut at the run end; the caller's clip is
		// restored afterwards.
		g.clipRect(from, y, to - from, 3);
		int w = SPELLING_ERROR.getIconWidth();
		for (int i = from; i < to; i += w)
			SPELLING_ERROR.paintIcon(null, g, i, y);
		g.setClip(oldClip);
	}

	/** converts caret char index into display column with tabs expanded */
	private int tabToRealPos(Caret c) {
		if (c == null)
			return 0;
		ILine line = model.getLine(c.getY());
		if (line == null)
			return 0;
		String text = line.getText();
		int tabSize = getTabSize();
		int length = 0;
		// Reads characters up to c.getX() without padding past the end, so the caret index must
		// not exceed the line length. Tabs expand as in logicalToDevice.
		for (int i = 0; i < c.getX(); i++) {
			char ch = text.charAt(i);
			if (ch == '\t')
				length = length + tabSize - length % tabSize;
			else
				length++;
		}
		return length;
	}

	/**
	 * Inverse of the tab expansion: finds the character whose display span contains column x and
	 * returns the nearer boundary, with ties going left. With "\tb": x=3 lies in the tab span
	 * [0,4), and 3 > 4-3, so the result is 1; x=2 ties and gives 0. Columns past the end give the
	 * text length.
	 */
	private int realToTabPos(int x, int y) {
		String text = model.getLine(y).getText();
		int tabSize = getTabSize();
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int newLength;
			if (ch == '\t')
				newLength = length + tabSize - length % tabSize;
			else
				newLength = length + 1;
			if (length <= x && x < newLength)
				return x - length <= newLength - x ? i : i + 1;
			length = newLength;
		}
		return text.length();
	}

	private int getExtent(String text) {
		return getExtent(text, 0);
	}

	/**
	 * Column reached after the text when it starts at column x; tab stops count from the line
	 * start, so the start matters. "\tx" from x=2 reaches 4 at the tab, then 5.
	 */
	private int getExtent(String text, int x) {
		String[] tokens = text.split("\t", -1); //$NON-NLS-1$
		BooleanGauge first = new BooleanGauge(true);
		for (String token : tokens) {
			if (!first.reset())
				x=x+getTabSize()-x%getTabSize();
			x += token.length();
		}
		return x;
	}

	private int getTabSize() {
		// Fixed at four columns; updateRange also passes 4 to getRealLineLength, so both must
		// change together.
		return 4;
	}

	/**
	 * Recomputed by updateRange; getPreferredSize returns it as is.
	 */
	private Dimension prefSize=new Dimension(0,0);
	
	@Override
	public Dimension getPreferredSize() {
		return prefSize;
	}
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(300,200);
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Both increments scroll ten lines, whatever the orientation or direction.
		return charHeight*10;
	}
	
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return charHeight*10;
	}
	
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// When the viewport is wider than the text, the component stretches to fill it, so the
		// white background covers the whole view. The parent must be a JViewport or the cast
		// fails.
		JViewport v=(JViewport)getParent();
		return v.getWidth()>getPreferredSize().width;
	}
	
	@Override
	public boolean getScrollableTracksViewportHeight() {
		JViewport v=(JViewport)getParent();
		return v.getHeight()>getPreferredSize().height;
	}
	
	/**
	 * Single-line edits repaint only that line, multi-line edits repaint from the start line down,
	 * and both resize the widget. The caret then moves to the end of inserted text or the start of
	 * removed text, which clears the selection.
	 */
	private TextEditorModelListener modelListener=new TextEditorModelListener() {

		private void lineChanged(Caret caret) {
			repaintLine(caret);
			updateRange();
		}

		private void textChanged(Caret start) {
			repaintAfter(start);
			updateRange();
		}

		@Override
		public void textAdded(Caret start, Caret end) {
			if (start.getY()==end.getY())
				lineChanged(start);
			else
				textChanged(start);
			setCaret(end, false);
		}

		@Override
		public void textRemoved(Caret start, int length, boolean multiline) {
			if (!multiline)
				lineChanged(start);
			else
				textChanged(start);
			setCaret(start, false);
		}

	};

	private int maxLineLength;
	private File file;
	private HighlightMediator med=new HighlightMediator(this);
	private int lineNumberWidth;

	/**
	 * Asigns given TextEditorModel to this control
	 * @param model
	 */
	public void setModel(TextEditorModel model) {
		// Detaches both listeners from the previous model so its later events no longer repaint
		// this widget.
		if (this.model!=null) {
			this.model.removeListener(modelListener);
			this.model.removeListener(med);
		}
		this.model=model;
		// The new model must not be null, since its listeners are added right away.
		this.model.addListener(modelListener);
		this.model.addListener(med);
		// Size and gutter width are recomputed before repainting so the paint uses the current
		// lineNumberWidth.
		updateRange();
		repaint();
		med.textChanged();
	}
	
	public int getMaxLineLength() {
		return maxLineLength;
	}

	/**
	 * Recalculates and updates the size of this control
	 */
	protected void updateRange() {
		// Widest line in display columns. Width is columns*charWidth + 5 plus horizontal insets,
		// and height is lines*charHeight + 1 plus vertical insets. Example: 80 columns, charWidth
		// 8 and 3-pixel insets give 640+5+6 = 651 before the gutter is added.
		maxLineLength=0;
		for (int i=0; i<getLineCount(); i++)
			maxLineLength=Math.max(maxLineLength, model.getLine(i).getRealLineLength(4));
		
		Insets insets=getInsets();
		Dimension dim=new Dimension(charWidth*maxLineLength+5+insets.left+insets.right, charHeight*getLineCount()+1+insets.top+insets.bottom);

		if (showLineNumbers) {
			Graphics2D g=MySwingUtils.createCompatibleGraphics();
			g.setFont(getLineNumberFont());
			FontMetrics fm=g.getFontMetrics();
			// The gutter is sized to the widest number it shows (the line count) plus 10 pixels;
			// paintComponent uses 7 of these as the right margin.
			lineNumberWidth=MathUtils.round(fm.getStringBounds(String.valueOf(getLineCount()), g).getWidth())+10;
		} else
			lineNumberWidth=0;
		
		dim.width+=lineNumberWidth;
		
		// Revalidates only on an actual change, so plain edits that keep the size trigger no
		// layout pass.
		if (!dim.equals(prefSize)) {
			prefSize=dim;
			revalidate();
		}
	}
	
	private Font getLineNumberFont() {
		// The gutter uses the look and feel's text field font at 9 points.
		return UIManager.getFont("TextField.font").deriveFont(9.0f);
	}

	/**
	 * returns caret and anchor positions in the right order
	 */
	public Caret[] getSelection() {
		// Uses Caret's own ordering to return the earlier end first; returns null only when there
		// is no caret.
		if (caret==null)
			return null;
		if (caret.isBefore(anchor))
			return new Caret[]{caret, anchor};
		else
			return new Caret[]{anchor, caret};
	}
	
	/** repaint all after given line */
	protected void repaintAfter(Caret c) {
		Point s = logicalToDevice(c);
		Rectangle r = getVisibleRect();
		// Skipped when the changed line starts below the visible area; otherwise it repaints from
		// that line to the bottom of the view.
		if (s.y < r.y+r.height)
			repaint(r.x, s.y, r.width, r.y + r.height - s.y);
	}
	
	/** repaint given line */
	protected void repaintLine(Caret c) {
		Point s = logicalToDevice(c);
		Rectangle r = getVisibleRect();
		repaint(r.x, s.y, r.width, charHeight);
	}
	
	/** repaint given text interval */
	protected void repaintText(Caret p1, Caret p2) {
		if (p1==null || p2==null)
			return;
		
		Point s = logicalToDevice(p1.isBefore(p2) ? p1 : p2);
		Point e = logicalToDevice(p1.isBefore(p2) ? p2 : p1);

		int x1 = s.x;
		int x2 = e.x + 2;
		int y1 = s.y;
		int y2 = e.y + charHeight;
		// A same-line interval repaints from the start x to two pixels past the end x; a
		// multi-line interval repaints whole rows.
		if (p1.getY() != p2.getY()) {
			x1 = 0;
			x2 = getWidth();
		}
		Insets insets = getInsets();
		repaint(x1+insets.left+lineNumberWidth, y1+insets.top, x2 - x1, y2 - y1);
	}
	
	@Override
	public Caret getCaret() {
		return caret;
	}
	
	@Override
	public Caret getAnchor() {
		return anchor;
	}

	@Override
	public void lineUpDown(boolean keepSelection, int delta) {
		int lcount = getLineCount();
		if (lcount == 0)
			return;
		// The target line goes through MathUtils.fix with bounds 0 and lcount-1 before the caret
		// is moved.
		int y = caret.getY() + delta;
		y = MathUtils.fix(y, 0, lcount - 1);
		setLine(y, keepSelection);
	}
	
	@Override
	public int getVisibleLinesCount() {
		// At least 1, even when the visible area is shorter than one line.
		return Math.max(1, getVisibleRect().height / charHeight);
	}
	
	public int getVisibleColumnsCount() {
		// Adds half a column so a partly visible last column counts when it is at least half
		// shown.
		return Math.max(1, (getVisibleRect().width + charWidth / 2) / charWidth);
	}

	/**
	 * Display column the caret aims for when moving vertically. setCaret sets it to the new
	 * column, and setLine restores it afterwards. Example: from column 20, moving onto a
	 * 5-character line puts the caret at 5, but the next longer line brings it back to 20.
	 */
	private int desiredX;

	private void setLine(int index, boolean keepSelection) {
		int d = desiredX;
		// Converts the desired column to an index on the target line and clamps it to the line
		// length.
		setCaret(new Caret(Math.min(realToTabPos(desiredX, index), model.getLine(index).getText().length()), index), keepSelection);
		desiredX = d;
	}

	@Override
	public int getCharHeight() {
		return charHeight;
	}
	
	@Override
	public int getCharWidth() {
		return charWidth;
	}
	
	/**
	 * Sets caret within this control
	 * @param caret - caret position
	 * @param keepSelection - if this parameter is false, than anchor will be also set at the caret point
	 */
	@Override
	public void setCaret(Caret caret, boolean keepSelection) {
		// Restarting the timer and forcing the on phase keeps the caret visible right after every
		// move.
		caretTimer.restart();
		caretBlinkOn = true;
		desiredX = tabToRealPos(caret);
		if (keepSelection) {
			// With keepSelection only the caret moves, and the text between the old and new caret
			// is repainted to grow or shrink the highlight.
			Caret oldCaret = this.caret;
			this.caret = caret;
			repaintText(caret, oldCaret);
		} else {
			// Without it, any old selection is repainted away; repaintCaret before the assignment
			// erases the old caret and the call after draws the new one.
			if (anchor != null && !anchor.equals(caret))
				repaintText(caret, anchor);
			repaintCaret();
			this.anchor = this.caret = caret;
			repaintCaret();
		}
		// Scrolls the caret into view with one column and one line of margin; listeners are
		// notified only when the caret is not null.
		Rectangle r = getCaretBounds();
		if (r != null) {
			r.grow(charWidth, charHeight);
			scrollRectToVisible(r);
			fireCaretChanged(caret);
		}
	}
	
	/**
	 * Sets anchor position
	 */
	@Override
	public void setAnchor(Caret anchor) {
		// Only stores the anchor; the caller must repaint if the visible selection changes.
		this.anchor=anchor;
	}
	
	/**
	 * @return the model of this control
	 */
	@Override
	public TextEditorModel getModel() {
		return model;
	}
	
	/**
	 * Saves current data in UTF-8 into this widget's file
	 * @throws IOException
	 */
	public void save() throws IOException {
		// Writes to the file given to load(File), with CRLF line ends and UTF-8; it is null after
		// loading from a stream or from setText.
		model.save(file, "\r\n", StringUtils.UTF8);
	}

	/**
	 * Loads data from the given file into this widget
	 * @param file
	 * @throws IOException
	 */
	public void load(File file) throws IOException {
		DefaultTextEditorModel model=new DefaultTextEditorModel();
		this.file=file;
		model.load(file);
		setModel(model);
	}
	
	public void load(InputStream stream) throws IOException {
		DefaultTextEditorModel model=new DefaultTextEditorModel();
		// The stream's whole text is inserted at the start of a new empty model; the file field is
		// not changed.
		model.insertMultiText(new Caret(0, 0), IOUtils.loadTextFile(stream));
		setModel(model);
	}
	
	private ILine getLine(int index) {
		return model.getLine(index);
	}

	public void undo() {
		// Undo and redo work only with a DefaultTextEditorModel; for other models they do nothing,
		// the name getters return null and the can methods return false.
		if (getModel() instanceof DefaultTextEditorModel)
			((DefaultTextEditorModel)getModel()).getUndoManager().undo();
	}
	
	public String getUndoDisplayName(Locale locale) {
		return getModel() instanceof DefaultTextEditorModel ? ((DefaultTextEditorModel)getModel()).getUndoManager().getUndoDisplayName(locale) : null;
	}
	
	public boolean canUndo() {
		return getModel() instanceof DefaultTextEditorModel && ((DefaultTextEditorModel)getModel()).getUndoManager().canUndo();
	}
	
	public void redo() {
		if (getModel() instanceof DefaultTextEditorModel)
			((DefaultTextEditorModel)getModel()).getUndoManager().redo();
	}

	public String getRedoDisplayName(Locale locale) {
		return getModel() instanceof DefaultTextEditorModel ? ((DefaultTextEditorModel)getModel()).getUndoManager().getRedoDisplayName(locale) : null;
	}
	
	public boolean canRedo() {
		return getModel() instanceof DefaultTextEditorModel && ((DefaultTextEditorModel)getModel()).getUndoManager().canRedo();
	}
	
	public void setEditable(boolean editable) {
		this.editable=editable;
		// Blinking runs only while the widget is focused and editable; when not editable,
		// paintCaret also hides the caret.
		if (hasFocus() && isEditable())
			caretTimer.start();
		else
			caretTimer.stop();
	}
	
	@Override
	public boolean isEditable() {
		return editable;
	}

	public static interface CaretListener{
		public void caretChanged(Caret newPosition);
	}
	
	/**
	 * Notified from setCaret in the order of registration.
	 */
	private ArrayList<CaretListener> caretListeners = new ArrayList<CaretListener>();
	
	public void addCaretListener(CaretListener listener) {
		caretListeners.add(listener);
	}
	
	public void removeCaretListener(CaretListener listener) {
		caretListeners.remove(listener);
	}

	private void fireCaretChanged(Caret caret) {
		for (CaretListener l:caretListeners)
			l.caretChanged(caret);
	}

	/**
	 * Initializes this widget with the given text
	 * @param text text in \n format
	 */
	public void setText(String text) {
		DefaultTextEditorModel model=new DefaultTextEditorModel();
		// A null text leaves an empty model. Loading records no undo step.
		if (text != null)
			model.insertMultiText(new Caret(0, 0), StringUtils.consolidateEndlines(text,  "\n")); //$NON-NLS-1$
		setModel(model);
	}
	
	public void findText() {
		findText(caret);
	}

	/**
	 * The search term comes from OptionsCache under FindPanel's "what" key. The first line is
	 * searched from the caret column, and every later line from column 0 because findFrom is
	 * cleared after the first line. A match is selected with the caret at its end, so the next
	 * call continues after it.
	 */
	public void findText(Caret findFrom) {
		String what = OptionsCache.get(FindPanel.class,"what");
		if (what==null)
			return;
		boolean fromStart=findFrom==null;
		for (int i=findFrom!=null ? findFrom.getY() : 0; i<getLineCount(); i++) {
			ILine l = getLine(i);
			int x=l.getText().indexOf(what, findFrom!=null ? findFrom.getX() : 0);
			findFrom=null;
			if (x!=-1) {
				select(new Caret(x, i), new Caret(x+what.length(), i));
				return;
			}
		}
		// A search that began at the caret wraps around once from the top; the call with null sets
		// fromStart, which prevents a second wrap and leads to the message instead.
		if (!fromStart) {
			findFrom=null;
			findText(null);
			return;
		}
		MySwingUtils.showMessage(this, "Search text not found", "{0}\r\nSearch text not found.", new Object[]{what});
	}
	
	/**
	 * The anchor goes to start and the caret to end, so later keyboard moves extend from end.
	 */
	public void select(Caret start, Caret end) {
		setCaret(start, false);
		setCaret(end, true);
	}

	public void setHighlighter(Highlighter highlighter) {
		med.setHighlighter(highlighter);
	}

	public void selectWordAtCaret() {
		if (getLineCount()==0)
			return;
		ILine l = getLine(caret.getY());
		String text=l.getText();
		int x=caret.getX();
		if (x>text.length())
			return;
		// When the character at the caret is not word content, the one before it is tried; if
		// neither is, nothing is selected.
		if ((x==text.length() || StringUtils.getCharClass(text.charAt(x))!=StringUtils.CharClass.content) && ((--x)<0 || StringUtils.getCharClass(text.charAt(x))!=StringUtils.CharClass.content))
			return;
		int s=x;
		// Scans left while inside the word, then steps right past the non-content character where
		// the scan stopped. Example: in "foo bar" with the caret at 5, s stops at 3 (the space)
		// and moves to 4, e runs to 7, and "bar" is selected.
		while (s>0 && StringUtils.getCharClass(text.charAt(s))==StringUtils.CharClass.content)
			s--;
		while (StringUtils.getCharClass(text.charAt(s))!=StringUtils.CharClass.content)
			s++;
		int e=x;
		while (e<text.length() && StringUtils.getCharClass(text.charAt(e))==StringUtils.CharClass.content)
			e++;
		setCaret(new Caret(s, caret.getY()), false);
		setCaret(new Caret(e, caret.getY()), true);
	}

	public static Highlighter createParser(String path, TextWidget widget) {
		return createParser(path, widget, null);
	}
	
	public static Highlighter createParser(String path, TextWidget widget, String text) {
		String ext=PathUtils.getExtension(path);
		// && binds tighter than ||, so XML is chosen when the text starts with "<?xml" or the
		// extension is "xml". Extension checks are case-sensitive.
		if (text!=null && text.startsWith("<?xml") || "xml".equals(ext))
			return new XmlFileHighlighter();
		else if ("html".equals(ext) || "htm".equals(ext) || "php".equals(ext))
			return new HtmlFileHighlighter();
		else if ("java".equals(ext))
			return new JavaFileHighlighter();
		else if ("cpp".equals(ext) || "h".equals(ext))
			return new CppFileHighlighter();
		else {
			// Registered factories are consulted only for extensions the built-in checks do not
			// match; with no factory, there is no highlighter.
			HighlighterFactory factory=ext!=null ? highlighters.get(ext) : null;
			if (factory!=null)
				return factory.createHighlighter(path, widget, text);
			return null;
		}
	}

	public interface HighlighterFactory {
		public Highlighter createHighlighter(String path, TextWidget widget, String text);
	}
	
	/**
	 * Shared by all widgets; registering an extension again replaces its earlier factory.
	 */
	private static Hashtable<String, HighlighterFactory> highlighters=new Hashtable<String, HighlighterFactory>();
	
	public static synchronized void registerHighlighter(String ext, HighlighterFactory factory) {
		highlighters.put(ext, factory);
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		// Takes effect at the next updateRange, which runs on setModel and on each model edit.
		this.showLineNumbers = showLineNumbers;
	}

}
