/*
 * Displays one paragraph of rich text as a single-line field, and lets the user edit it when the
 * field is editable. The constructor builds a private document with one section whose colors and
 * font follow this component's, puts a line style in front of the default style chain and installs
 * an empty paragraph; setParagraph swaps that paragraph later. The layout width is unbounded, so
 * instead of wrapping, updateLocation shifts the drawing offset sideways to keep the caret
 * visible, and lines the baseline up with the font ascent. Line-break and new-line keystrokes are
 * dropped, and an optional icon is painted in extra left inset space.
 */
package org.jallerex.richDoc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.UserStylesSection;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Single-line field that shows and optionally edits one paragraph of a rich
 * document. Font and colors default to those of a text field (or a label when
 * not editable); line breaks cannot be typed into it.
 */
public class RichField extends RichView {

	/**
	 * Optional icon drawn left of the text; getInsets, getPreferredSize and getBackgroundRect
	 * reserve room for it.
	 */
	private Icon icon;
	private static final int ICON_GAP = 2; 
	/**
	 * Section holding the single paragraph; setParagraph replaces its child 0.
	 */
	private Section root;

	/**
	 * Unbounded so the layout width never limits the line; updateLocation handles horizontal
	 * scrolling instead.
	 */
	@Override
	protected int formatWidth() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Paragraph style for the "line" section; the constructor sets its margins from the font size.
	 */
	private MutableStyle styleLineP = new MutableStyle("line.p");
	/**
	 * View of root, captured when root creates it; null until then, which the helpers below check.
	 */
	protected SectionView sectionView;
	/**
	 * Font ascent in pixels, used to place the paragraph baseline; setFont recomputes it and
	 * setAscent overrides it.
	 */
	private int ascent;
	/**
	 * Drawing offset of the content, returned by getUserOffset; x goes negative once the line
	 * scrolls left.
	 */
	private Point offset = new Point(0, 0);

	public RichField() {
		this(true);
	}

	public RichField(Paragraph para) {
		this(true);
		setParagraph(para);
	}
	
	/**
	 * Prefix for the UIManager keys, so an editable field takes a text field's look and a
	 * read-only one a label's.
	 */
	protected String getUIName() {
		return isEditable() ? "TextField" : "Label";
	}
	
	/**
	 * setEditable runs before getUIName is read, and setFont and the color setters run before
	 * sectionView exists, which is why their helpers check it for null.
	 */
	public RichField(boolean editable) {
		preferredWidth = Integer.MAX_VALUE;
		setOpaque(editable);
		setFocusable(editable);
		setEditable(editable);
		Font font = UIManager.getFont(getUIName() + ".font");
		setFont(font);
		if (editable) {
			setBorder(UIManager.getBorder(getUIName() + ".border"));
		}
		ascent = MySwingUtils.createCompatibleGraphics().getFontMetrics(font).getAscent();
		setBackground(UIManager.getColor(getUIName() + ".background"));
		setForeground(UIManager.getColor(getUIName() + ".foreground"));

		// Margins are given relative to the font size.
		styleLineP.putValue(new StyleValue("marginTop", 1.001F / font.getSize2D(), false));
		styleLineP.putValue(new StyleValue("marginBottom", 1.001F / font.getSize2D(), false));
		styleLineP.putValue(new StyleValue("marginLeft", 2.001F / font.getSize2D(), false));
		// Default styles, with the field's own line style placed first.
		StyleFileChain chain = RichView.getDefaultStyleChain().clone();
		chain.addFirst(new StyleFile(new MutableStyles("display", "common", 
				styleLineP)));
		setStyles(chain);
		
		Document doc = Document.createNew(false);
		// Reads color and font from this component on every call, so the setters only need to
		// invalidate cached style and layout.
		root = new UserStylesSection("line") {
			@Override
			public Color getForeground() {
				return RichField.this.getForeground();
			}
			@Override
			public Color getBackground() {
				return RichField.this.getBackground();
			}
			@Override
			public Font getSectionFont() {
				return RichField.this.getFont();
			}
			public SectionView createView(ICompoundViewElement parent, IStyles styles) {
				// Keeps the view the section creates so this field can measure, position and
				// invalidate it.
				return sectionView = super.createView(parent, styles);
			}
		};  
		doc.addChild(root, false);
		setParagraph(Paragraph.createEmptyParagraph());
		// Calls the superclass setter directly because this class's own setDocument always throws.
		super.setDocument(doc);

		setLayout(null);

		// Caret moves and resizes both re-run the scroll calculation.
		addCaretListener(new ICaretChangeListener() {
			public void caretMoved(Caret caret) {
				updateLocation();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(
					ComponentEvent e) {
				updateLocation();
			}
		});
		updateLocation();
		
	}
	
	/**
	 * Color changes clear the section view's style cache so that the overridden section getters
	 * are read again.
	 */
	public void setForeground(java.awt.Color fg) {
		super.setForeground(fg);
		invalidateStyle();
	}
	
	public void setBackground(java.awt.Color bg) {
		super.setBackground(bg);
		invalidateStyle();
	}
	
	/**
	 * Refreshes the cached ascent, then invalidates the layout and repositions; a null font keeps
	 * the old ascent.
	 */
	public void setFont(java.awt.Font font) {
		super.setFont(font);
		if (font != null) {
			ascent = MySwingUtils.createCompatibleGraphics().getFontMetrics(font).getAscent();
		}
		invalidatePage();
		updateLocation();
	}
	
	private void invalidateStyle() {
		if (sectionView != null) {
			sectionView.invalidateStyleCache(getStyles(StyleCategory.DISPLAY));
		}
	}
	
	private void invalidatePage() {
		if (sectionView != null) {
			sectionView.invalidateContent(createActionContext(), true);
			
		}
	}
	
	/**
	 * Computes the offset under the tree lock. Vertically, the first paragraph's baseline ascent
	 * is aligned with the font ascent plus one pixel: ascent 13 and baseline ascent 11 give 3.
	 * Horizontally, a line narrower than the inner width starts at 0. A wider line is shifted so
	 * the caret stays at least 2 pixels inside either edge, and without a caret the current x is
	 * kept.
	 */
	private void updateLocation() {
		synchronized (getTreeLock())  {
			if (sectionView != null) {
				Size size = sectionView.getSize();
				// No size means layout is pending, so measure runs before the size is read.
				while (size == null) {
					measure();
					size = sectionView.getSize();
				} 
				int innerWidth = MathUtils.ceil(size.getWidth()) + 1;
				int yoffset = ascent - 
						MathUtils.round(((ParagraphView) sectionView.getChild(0)).getBaselineAscent()) + 1;
				Insets insets = getInsets();
				int windowWidth = getWidth() - insets.left - insets.right;
				if (innerWidth < windowWidth) {
					setViewLocation(0, yoffset);
				} else if (getCaret() != null) {
					Rectangle caretRect = getCaretRect();
					if (caretRect != null) {
						int x = MathUtils.round(caretRect.getLeft());
						// Caret past the left margin: shift so it lands at x 2.
						if (x + offset.x < 2) {
							setViewLocation(-x + 2, yoffset);
						} else if (x + offset.x > windowWidth - 2) {
							setViewLocation(-x + windowWidth - 2, yoffset);
						} else {
							// Caret already visible: if the shifted line now ends before the right
							// edge, move it right so its end meets that edge.
							if (innerWidth + offset.x < windowWidth) {
								setViewLocation(windowWidth - innerWidth, yoffset);
							}
						}
					}
				} else {
					setViewLocation(offset.x, yoffset);
				}
			} 
		}
	}

	/**
	 * Every offset change goes through here so that the content is repainted.
	 */
	private void setViewLocation(int x, int y) {
		offset = new Point(x, y);
		repaint();
	}

	/**
	 * Returns null for line-break and new-line strokes, which keeps the field to one line; a null
	 * from the superclass is passed on.
	 */
	protected KeyStroke createKeyStroke(KeyEvent e) {
		KeyStroke stroke = super.createKeyStroke(e);
		if (stroke == null) {
			return null;
		}
		if (stroke.getType() == KeyStrokeType.LINE_BREAK ||
				stroke.getType() == KeyStrokeType.NEW_LINE) {
			return null;
		}
		return stroke;
	}

	/**
	 * Returns a copy, so callers cannot change the stored offset.
	 */
	@Override
	public Point getUserOffset() {
		return new Point(offset);
	}

	
	/**
	 * Clears the caret and selection before the swap, since they may point into the old paragraph,
	 * and turns null into an empty paragraph. After the root page is rebuilt, an editable field
	 * puts the caret at the first word's first position, or clears it when there is no word.
	 */
	public void setParagraph(Paragraph para) {
		resetCaretAndSelection();
		if (root.getChildCount() > 0) {
			root.removeChild(0, false);
		} 
		if (para == null) {
			para = Paragraph.createEmptyParagraph();
		}
		root.addChild(para, false);
		initializeRootPage();
		updateLocation();
		repaint();
		if (isEditable() && sectionView != null) {
			WordViewBase word = sectionView.findFirstWord();
			setCaret(word != null ? word.firstCaret() : null);
		}
	}

	/**
	 * Runs under the tree lock; the root page must be the view that root created, otherwise it
	 * throws IllegalStateException.
	 */
	@Override
	protected void initializeRootPage() {
		synchronized (getTreeLock()) {
			super.initializeRootPage();
			if (getRootPage() != sectionView) {
				throw new IllegalStateException();
			}
		}
	}
	
	@Override
	public synchronized void setDocument(Document document) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Cast relies on root's only child being the paragraph installed by setParagraph.
	 */
	public Paragraph getParagraph() {
		return (Paragraph) root.getChild(0);
	}
	
	/**
	 * Together with getMaximumSize this fixes the height at the preferred height, while the width
	 * ranges from 10 upward without limit.
	 */
	public Dimension getMinimumSize() {
		return new Dimension(10, getPreferredSize().height);
	}
	
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
	
	/**
	 * Adds the icon width plus the 2-pixel gap to the left inset, so a 16-pixel icon adds 18
	 * pixels and the content starts right of the icon.
	 */
	@Override
	public Insets getInsets() {
		Insets outerInsets = super.getInsets();
		if (icon == null) {
			return outerInsets;
		} else {
			return new Insets(outerInsets.top, outerInsets.left + getIconHorizSpace(),
					outerInsets.bottom, outerInsets.right);
		}
	}

	private int getIconHorizSpace() {
		return icon != null ? icon.getIconWidth() + ICON_GAP: 0;
	}
	
	/**
	 * With an icon and a parent that is not a menu, the background starts after the icon space;
	 * inside a JMenu or JPopupMenu the whole area is filled.
	 */
	@Override
	protected java.awt.Rectangle getBackgroundRect() {
		if (icon == null || isMenu(getParent())) {
			return super.getBackgroundRect();
		}
		Dimension size = getSize();
		return new java.awt.Rectangle(getIconHorizSpace(), 0,
				size.width - getIconHorizSpace(), size.height);
	}

	private boolean isMenu(Container parent) {
		return parent instanceof JMenu || parent instanceof JPopupMenu;
	}

	/**
	 * Height is at least the icon's height.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (icon == null) {
			return size;
		} else {
			return new Dimension(size.width, Math.max(size.height, icon.getIconHeight()));
		}
	}
	
	/**
	 * Paints the icon at the left edge inside the border, using super.getInsets so it sits in the
	 * space the overridden getInsets reserves. It is centered vertically: height 24 with no insets
	 * and a 16-pixel icon gives y 4.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (icon != null) {
			Insets insets = super.getInsets();
			int effHeight = getHeight() - insets.top - insets.bottom;
			icon.paintIcon(this, g, insets.left, insets.top + 
					(effHeight - icon.getIconHeight()) / 2);
		}
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
	
	/**
	 * Overrides the ascent used for baseline alignment until the next setFont; it takes effect at
	 * the next updateLocation.
	 */
	public void setAscent(int ascent) {
		this.ascent = ascent;
	}
}
