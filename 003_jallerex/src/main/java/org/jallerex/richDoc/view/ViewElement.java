/*
 * Base class for elements of a rich-document view tree. Each element holds its parent-relative
 * location, its measured size, its parent and its selection mode, and this class supplies the
 * shared drawing, hit-testing, tree-walking and relayout logic. Draw code calls prepareDraw first:
 * it checks against the clip, paints the selection, background and border, and returns the bounds
 * offset for drawing. Content changes go through invalidateContent, which remeasures an element
 * and either repaints it in place or passes the invalidation up to the parent when the size
 * changed. The nested Actions, ToolBar and ToolbarController classes build the style actions
 * (alignment, colors, class name) and the toolbar that applies them to the active views.
 */
package org.jallerex.richDoc.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.RichViewPopupMenu;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.math.view.ToolbarControllerBase;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.style.EndlineCap;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.style.join.LineJoin;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.ColorDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SmallMenuItem;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.cellEditors.ColorCellRenderer;

/**
 * Concrete elements supply measuring and drawing; this class keeps the geometry and the tree
 * links, and handles invalidation for them.
 */
public abstract class ViewElement extends ViewStyleElement implements IViewElement {
	/**
	 * A null size means the layout is invalid: invalidateLayout and invalidateContent clear it,
	 * and measuring sets it again through setSize.
	 */
	protected Size size;
	/**
	 * Relative to the parent's location; absolutize adds up the ancestors' locations to turn this
	 * into document coordinates.
	 */
	private Point location;
	/**
	 * The parent in the view tree. A null parent or a DocumentView parent marks the top for most
	 * of the tree helpers below.
	 */
	ICompoundViewElement parent;
	
	/**
	 * Passes null as the style parent, so getStyleParent falls back to this view parent unless a
	 * style parent is set elsewhere.
	 */
	public ViewElement(IContentElement modelElement, ICompoundViewElement parent, IStyles styles) {
		super(modelElement, null, styles);
		this.parent = parent;
	}
	
	@Override
	public ICompoundViewElement getParent() {
		return parent;
	}
	
	@Override
	public IContentElement getModel() {
		return (IContentElement) super.getModel();
	}
	
	@Override
	public void setLocation(Point location) {
		this.location = location;
	}
	
	@Override
	public Point getLocation() { return location; };
	
	
	// selection
	
	public final static Color HIGHLIGHT_COLOR = UIManager.getColor("TextField.selectionBackground");
	/**
	 * Both selection colors come from the look and feel's text-field settings and are read once,
	 * when the class loads.
	 */
	public final static Color HIGHLIGHT_TEXT = UIManager.getColor("TextField.selectionForeground");
	
	/**
	 * Starts EMPTY. The setter below only records the new mode; the base class ignores caret and
	 * anchor.
	 */
	protected SelectionMode selectionMode = SelectionMode.EMPTY;
	
	
	
	/**
	 * this function can be called from any draw-method of a ViewElement
	 * implementation. it returns null if that element cannot be safely
	 * drawn at this moment. it will also draw the background-color,
	 * content-selection and optionally the border of the element.
	 */
	protected Rectangle prepareDraw(Point location, DrawContext context) { return prepareDraw(location, context, false); }
	/**
	 * Returns null when nothing should be drawn: no bounds, zero area, or draw bounds outside the
	 * clip. Otherwise it returns the element's own bounds (without the draw margin), offset by
	 * location. When the parent is fully selected, it paints neither fill nor border, because the
	 * parent's highlight already covers this element.
	 */
	protected Rectangle prepareDraw(Point location, DrawContext context, boolean drawBorder) {
		Rectangle bounds = getBounds();
		// Zero area counts as not drawable, so an element measured as 0 wide or 0 high paints
		// nothing and its draw method should stop.
		if(bounds == null || bounds.getArea() == 0) return null;
		if(bounds == null) return null;
		
		bounds = bounds.offset(location);
		// The clip test uses the inflated draw bounds rather than the plain bounds, so strokes
		// that reach slightly past the element are still drawn when only that margin touches the
		// clip.
		Rectangle drawBounds = getDrawBounds(context).offset(location);
		
		if(context.getClipRectangle() != null && !drawBounds.intersects(context.getClipRectangle())) return null;
		
		boolean parentFullSel = getParent() != null && getParent().getSelectionMode() == SelectionMode.FULL;
		
		if(!parentFullSel) {
			Shape fillShape = getFillShape(location);
			
			Graphics2D g = context.getGraphics();
			// Fill precedence: a full selection gets the look-and-feel highlight; else a selected
			// element gets a translucent tint (a lighter one for drawings); else the element's own
			// background.
			if(getSelectionMode() == SelectionMode.FULL){
				g.setColor(HIGHLIGHT_COLOR);
				g.fill(fillShape);
			} else if(context.isSelectedElement(this)) {
				g.setColor(this instanceof DrawingView ? SELECTED_COLOR_VERY_TRANSPARENT : SELECTED_COLOR_TRANSPARENT);
				g.fill(fillShape);
			} else {
				// fill with the element's own back-color only where it differs from the parent's back-color
				Color backColor = getBackColor(context);
				if(backColor != null) {
					// Elements with no parent, or directly under the DocumentView, get no
					// background fill here. A fill is also skipped when it would match the
					// parent's color (parent white, child white) or when it is fully transparent.
					if(getParent() != null && !(getParent() instanceof DocumentView)) {
						if(!backColor.equals(getBackColor(getParent(), context)) && backColor.getAlpha() > 0) {
							safeSetColor(context, backColor);
							g.fill(fillShape);
						}
					}
				}
			}
			
			if(drawBorder) {
				// The border width is in font-size units, so a borderWidth of 0.1 at font size 12
				// gives a 1.2-unit stroke; a width of 0 draws no border.
				float borderWidth = getStyleValue("borderWidth", context, 0F);
				if(borderWidth != 0) {
					// The previous stroke is restored afterwards so later drawing on the same
					// Graphics keeps its own line settings.
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(borderWidth * getFontSize(context)));
					g.setColor(getStyleValue("borderColor", context, Color.BLACK));
					g.draw(fillShape);
					g.setStroke(oldStroke);
				}
			}
		}
		return bounds;
	}
	
	/**
	 * Bounds grown by 5.0 in both directions to cover antialiasing and strokes that cross the
	 * edge; used for clipping and for repaint areas.
	 */
	public Rectangle getDrawBounds(IMeasureContext context) {
		Rectangle bounds = getBounds();
		return bounds != null ? bounds.inflate(5.0, 5.0) : null;
	}
	
	/**
	 * Needs bounds to be non-null; prepareDraw only calls this after checking that.
	 */
	protected Shape getFillShape(Point location) {
		return getBounds().offset(location).toAwt();
	}
	
	
	public Rectangle getBounds() {
		return getBounds(this);
	}
	
	/**
	 * Non-null only once the element has both a location (it has been laid out) and a size (it has
	 * been measured).
	 */
	public static Rectangle getBounds(IViewElement element) {
		Point location = element.getLocation();
		Size size = element.getSize();
		return size != null && location != null ? new Rectangle(location, size) : null;
	}
	
	
	@Override
	public SelectionMode getSelectionMode() {
		return selectionMode;
	}
	
	@Override
	public void setSelectionMode(Caret caret, Caret anchor, SelectionMode value) {
		this.selectionMode = value;
	}
	
	@Override
	public Size getSize() { return size; }
	
	@Override
	public void setSize(Size size) { this.size = size; }
	
	@Override
	public void invalidateLayout() {
		size = null;
	}
	
	
	/**
	 * An element without a location takes its parent's absolute bounds, climbing until an ancestor
	 * has a location.
	 */
	public static Rectangle getAbsoluteBounds(IViewElement element) {
	  if (element.getLocation() == null) {
	    return getAbsoluteBounds(element.getParent());
	  } else {
	    return absolutize(element, getBounds(element));
	  }
	}
	public Rectangle getAbsoluteBounds() { return getAbsoluteBounds(this); }
	/**
	 * Adds the location of every ancestor below the DocumentView, but not the element's own
	 * location, because bounds already contain it. Example: bounds at (2,3) in a paragraph at
	 * (10,0) on a page at (0,50) become (12,53).
	 */
	public static Rectangle absolutize(IViewElement element, Rectangle bounds) {
		if(bounds == null) return null;
		
		IViewElement p = element.getParent();
		while(p != null && !(p instanceof DocumentView)) {
			Point ploc = p.getLocation();
			if(ploc != null) bounds = bounds.offset(ploc);
			p = p.getParent();
		}
		return bounds;
	}
	public Rectangle absolutize(Rectangle bounds) { return absolutize(this, bounds); }
	
	public static WordViewBase findFirstWord(IViewElement element) { return findFirstWord(element, true); }
	
	/**
	 * When editable is requested and the first word's model doesn't allow editing its children,
	 * the search goes on forward in document order to the next editable word.
	 */
	public static WordViewBase findFirstWord(IViewElement element, boolean editable) {
		WordViewBase word = findFirstWord(element, true, 0);
		if(editable && word != null && !word.getModel().areChildrenEditable()) word = word = findNextEditableWord(word);
		return word;
	}
	
	public static WordViewBase findFirstWord(IViewElement element, boolean allowEmpty, boolean editable) {
		WordViewBase word = findFirstWord(element, allowEmpty, 0);
		if(editable && word != null && !word.getModel().areChildrenEditable()) word = word = findNextEditableWord(word);
		return word;
	}
	
	
	public WordViewBase findFirstWord() {
	  return findFirstWord(true, true); 
	}
	
	public WordViewBase findFirstWord(boolean allowEmpty, boolean editable) {
	  return findFirstWord(this, allowEmpty, editable); 
	}
	

  /**
   * Steps backward in document order: it returns the rightmost leaf of the sibling just before
   * this element, or the parent when there is no earlier sibling. Only that one sibling is
   * examined.
   */
  public static IViewElement getPrevious(IViewElement element) {
    ICompoundViewElement parent = element.getParent();
    // Null at the top level; if there is no earlier sibling, the parent is returned.
    if(parent == null || parent instanceof DocumentView) return null;
    int index = parent.indexOf(element);
    for(int i=index - 1; i >= 0 ; i--) {
      IViewElement child = parent.getChild(i);
      IViewElement leaf = getRightmostLeaf(child);
      return leaf;
    }
    return parent;
  }
  
  /**
   * Descends through last children until it reaches a non-compound element or an empty compound;
   * either one is returned as the leaf.
   */
  private static IViewElement getRightmostLeaf(IViewElement element) {
    if(!(element instanceof ICompoundViewElement)) return element;
    ICompoundViewElement comp = (ICompoundViewElement) element;
    int count = comp.getChildCount();
    if(count == 0) return element;
    return getRightmostLeaf(comp.getChild(count-1));
  }

  // next element in a depth-first walk of the element tree
  public static IViewElement getNext(IViewElement element) { return getNext(element, true); }

  /**
   * Depth-first successor. allowChild is false when climbing back up from a finished subtree, so
   * the walk doesn't step back into the children it just left.
   */
  private static IViewElement getNext(IViewElement element, boolean allowChild) {
    if(allowChild && element instanceof ICompoundViewElement) {
      ICompoundViewElement comp = (ICompoundViewElement) element;
      if(comp.getChildCount() > 0) {
        return comp.getChild(0);
      }
    }

    ICompoundViewElement parent = element.getParent();
    if(parent == null || parent instanceof DocumentView) return null;
    int index = parent.indexOf(element);
    if(index < parent.getChildCount() - 1) return parent.getChild(index + 1);

    // Past the last child, the walk continues with the parent's next sibling. It ends with null at
    // the DocumentView or at the root.
    return getNext(parent, false);
  }
	
  private static WordViewBase findNextEditableWord(IViewElement element) {
    // Scans forward with getNext from the element after the given one. It returns the first
    // WordViewBase whose model allows editing its children, or null at the end of the tree.
    for(element = getNext(element); element != null; element = getNext(element)) {
      if(element instanceof WordViewBase && element.getModel().areChildrenEditable()) {
        return (WordViewBase) element;
      }
    }
    return null;
  }

  private static WordViewBase findPreviousEditableWord(IViewElement element) {
    for(element = getPrevious(element); element != null; element = getPrevious(element)) {
      if(element instanceof WordViewBase && element.getModel().areChildrenEditable()) {
        return (WordViewBase) element;
      }
    }
    return null;
  }
	
	public static WordViewBase findFirstWord(IViewElement element, int startAtIndex) {
		return findFirstWord(element, true, startAtIndex);
	}
	
	public static WordViewBase findFirstWord(IViewElement element, int startAtIndex, boolean editable) {
		WordViewBase word = findFirstWord(element, true, startAtIndex);
		if(editable && word != null && !word.getModel().areChildrenEditable()) word = word = findNextEditableWord(word);
		return word;
	}
	
	/**
	 * Depth-first search for a word. startAtIndex applies only to the children of the given
	 * element; nested calls start at 0. With allowEmpty false, words with empty text are skipped.
	 * Example: children [empty word, "ab"] with allowEmpty false gives "ab".
	 */
	public static WordViewBase findFirstWord(IViewElement element, boolean allowEmpty, int startAtIndex) {
		if(element instanceof WordViewBase && (allowEmpty || ((WordViewBase)element).getText().length() > 0)) return (WordViewBase) element;
		if(!(element instanceof ICompoundViewElement)) return null;
		
		ICompoundViewElement<?> compound = (ICompoundViewElement<?>) element;
		for(int i = startAtIndex; i < compound.getChildCount(); i++) {
			WordViewBase firstWord = findFirstWord(compound.getChild(i), allowEmpty, 0);
			if(firstWord != null) return firstWord;
		}
		return null;
	}
	
	
	public static WordViewBase findLastWord(IViewElement element) { return findLastWord(element, true); }

	public static WordViewBase findLastWord(IViewElement element, boolean editable) {
		WordViewBase word = findLastWordImpl(element);
		if(editable && word != null && !word.getModel().areChildrenEditable()) word = word = findPreviousEditableWord(word);
		return word;
	}
	
	/**
	 * Mirror of findFirstWord: it walks children from last to first. There is no empty-text
	 * filter, so an empty word can be returned.
	 */
	private static WordViewBase findLastWordImpl(IViewElement element) {
		if(element instanceof WordViewBase) return (WordViewBase) element;
		if(!(element instanceof ICompoundViewElement)) return null;
		
		ICompoundViewElement<?> compound = (ICompoundViewElement<?>) element;
		for(int i = compound.getChildCount() - 1; i >= 0; i--) {
			WordViewBase lastWord = findLastWordImpl(compound.getChild(i));
			if(lastWord != null) return lastWord;
		}
		return null;
	}
	
	
	
	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
		// Key strokes not handled by a subclass go up the parent chain; the root returns null.
		if(getParent() == null) return null;
		return getParent().processKeyStroke(caret, stroke, context);
	}
	
	public Rectangle relativize(final Rectangle bounds) {
		return relativize(this, bounds);
	}
	
	/**
	 * Inverse of absolutize, except that it also subtracts the element's own location, so the
	 * result is in the element's interior coordinates. It needs a non-null location on the element
	 * and on each ancestor below the DocumentView.
	 */
	public static Rectangle relativize(final IViewElement element, Rectangle bounds) {
		bounds = bounds.offset(element.getLocation().neg());
		
		if(element.getParent() == null || element.getParent() instanceof DocumentView) return bounds;
		return relativize(element.getParent(), bounds);
	}
	
	
	
	@Override
	public CaretResult findCaret(Point location, IMeasureContext context) {
		return null;
	}
	
	@Override
	public IViewElement findElementAtLocation(Point location, IMeasureContext context) {
		// The location is relative to the parent, so the point must be given in the parent's
		// coordinate space.
		return this.location != null && size != null && getBounds().contains(location)
			? this : null;
	}
	
	@Override
	public void invalidateContent(IMeasureContext context, boolean invalidateChildrenLayout) {
	  invalidateContent(this, context, invalidateChildrenLayout);
	}
	
	/**
	 * Remeasures the element. If the new size matches the old one, or the element is a root, it
	 * repaints and stops there. Otherwise the parent must relayout, because a changed size can
	 * move siblings, so the call recurses upward with invalidateChildrenLayout false.
	 */
	public static void invalidateContent(IViewElement element, IMeasureContext context, boolean invalidateChildrenLayout) {
		if(element == null) return;
		
		// the layout is already invalid so it is not necessary to recompute it
		if(element.getSize() == null && element.isRectangular()) return;
		
		// A non-rectangular element can't be remeasured alone, so the work goes to the parent;
		// this needs a non-null parent.
		if(!element.isRectangular()) {
			element.getParent().invalidateContent(context, false);
		} else {
			boolean isRoot = element.getParent() == null || element.getParent() instanceof DocumentView;
			// The old repaint area of a root is captured before remeasuring, so the union covers
			// both the old and the new extent when a page shrinks.
			Rectangle oldRepaintBounds = isRoot ? getRepaintBounds(element, context) : null;
			
			Size oldSize = element.getSize();
			// invalidateLayout runs before the size is cleared; in this class it also only clears
			// size, while compound subclasses may also reset their children.
			if(invalidateChildrenLayout) element.invalidateLayout();
			element.setSize(null);
			Size newSize = element.measure(context);
			
			// The early return above ensures oldSize is non-null for rectangular elements, so
			// localChange can compare sizes safely.
			if(localChange(element, oldSize, newSize)) {
				if(context.getRichView() != null) {
					if(isRoot) {
						context.getRichView().repaintUserRect(getRepaintBounds(element, context).union(oldRepaintBounds));
					} else {
						repaint(element, context);
					}
					// Only a root's size change affects the component's preferred size, so only
					// then is the rich view revalidated to update the scroll extent.
					if(!oldSize.equals(newSize) && isRoot) context.getRichView().revalidate();
				}
			} else {
				element.getParent().invalidateContent(context, false);
			}
		}
	}
	
	public static void repaint(IViewElement view, IMeasureContext context) {
    context.getRichView().repaintUserRect(getRepaintBounds(view, context));
	}
	
	public void repaint(IMeasureContext context) {
	  repaint(this, context);
	}
	
	/**
	 * ViewElements use their draw bounds, including the 5.0 margin; other IViewElement types use
	 * their plain absolute bounds.
	 */
	private static Rectangle getRepaintBounds(IViewElement view, IMeasureContext context) {
		if(view instanceof ViewElement) {
			return absolutize(view, ((ViewElement) view).getDrawBounds(context));
		} else {
			return getAbsoluteBounds(view);
		}
	}
	
	/**
	 * True when the change can be handled by repainting this element alone: its size is unchanged,
	 * or it has no parent to relayout.
	 */
	private static boolean localChange(IViewElement element, Size oldSize, Size newSize) {
		if(oldSize.equals(newSize)) return true;
		if(element.getParent() == null || element.getParent() instanceof DocumentView) return true;
		return false;
	}
	
	@Override
	public String toString() {
		return getModel().toString();
	}
	
	@Override
	public boolean childrenAreFullWidth() {
		return getParent() != null ? getParent().childrenAreFullWidth() : true;
	}
	
	/**
	 * An explicit fullWidth style wins. Otherwise the parent's childrenAreFullWidth decides, and a
	 * top-level element is full width.
	 */
	public boolean isFullWidth(IMeasureContext context) {
		Object value = getStyleValue("fullWidth", context);
		if(value != null) return (Boolean) value;
		return isFullWidth(this);
	}
	
	public static boolean isFullWidth(IViewElement element) {
		return element.getParent() != null ? element.getParent().childrenAreFullWidth() : true;
	}
	
	/**
	 * A null style set is ignored. Otherwise cached style values are dropped and the element is
	 * remeasured with child layouts invalidated, because new styles may change sizes anywhere
	 * below.
	 */
	@Override
	public void updateStyle(IStyles styles, DrawContext context) {
		if(styles == null) return;
		
		invalidateStyleCache(styles);
		
		invalidateContent(context, true);
	}
	
	@Override
	public void deleteSelection(Caret caret, Caret anchor, IMeasureContext context) {
		// Only a fully selected element removes its model; partial selections are left to
		// subclasses that override this.
		if(getSelectionMode() == SelectionMode.FULL) {
			ContentElement.remove(getModel());
		}
	}
	
	@Override
	public void setParent(ICompoundViewElement parent) {
		this.parent = parent;
	}
	
	
	@Override
	public Object processMouseHover(Point point, MouseEvent event, ActionContext context) {
		return null;
	}
	
	@Override
	public void processMouseDrag(Point dragStart, Point point, DrawContext context, Object hoverObject, boolean smooth, boolean ctrl) {}
	
	@Override
	public boolean dragImmediately(MouseEvent e) { return false; }
	
	@Override
	public void finishMouseDrag(Point dragStart, Point p, DrawContext context, Object hoverObject) {}
	
	@Override
	public boolean isRectangular() { return true; }
	
	@Override
	public boolean hasToolbar() { return false; }
	
	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbar) {
		throw new UnsupportedOperationException();
	}
	
	
	public String getToolbarName() {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void processMouseExited(ActionContext context) {}
	
	
	/**
	 * Hidden only when the visible style is explicitly false; a missing value counts as visible.
	 */
	protected boolean isHidden(IMeasureContext context) {
		return !getStyleValue("visible", context, true);
	}
	
	
	// when printing, translucent colors are mixed with the parent's back-color
	public void safeSetColor(DrawContext context, Color color) {
		// A null color leaves the Graphics color unchanged, so the fill that follows uses whatever
		// color was set before.
		if(color == null) return;
		// Example: an alpha of 128 mixes the color with the parent's backColor at weight 128/255,
		// about 0.5. This needs a parent whose backColor style is a Color.
		if(context.isPrinting() && color.getAlpha() != 255) {
			Color parent = (Color) getParent().getStyleValue("backColor", context);
			context.getGraphics().setColor(ColorManager.mixColors(color, parent, color.getAlpha() / 255F));
		} else {
			context.getGraphics().setColor(color);
		}
	}
	
	@Override
	public boolean canSpanPages(IMeasureContext context) { return false; }
	
	public boolean needsDrawing(IMeasureContext context) { return false; };
	
	@Override
	public boolean isVisible(IMeasureContext context) { return getStyleValue("visible", context, true); }
	
	
	/**
	 * Sets the mode recursively on every descendant, with null caret and anchor, since whole
	 * subtrees have no caret positions.
	 */
	public static void setSelectionMode(IViewElement element, SelectionMode mode) {
		element.setSelectionMode(null, null, mode);
		if(element instanceof ICompoundViewElement) {
			for(IViewElement e : (Iterable<IViewElement>) element) {
				setSelectionMode(e, mode);
			}
		}
	}


  public static void updateAfterStyleChange(IMeasureContext context, IViewElement element) {
    updateAfterStyleChange(context, element, null);
  }
  public void updateAfterStyleChange(IMeasureContext context) {
    updateAfterStyleChange(context, this, null);
  }
  
	/**
	 * Style changes can change this element's size, so the parent is remeasured with child layouts
	 * invalidated. Without a parent, only the style cache is cleared.
	 */
	public static void updateAfterStyleChange(IMeasureContext context, IViewElement element, IStyles styles) {
		element.invalidateStyleCache(styles);
		if(element.getParent() != null) element.getParent().invalidateContent(context, true);
	}


	public boolean isSelected(DrawContext context) {
    return isSelected(this, context);
	}
	
  protected BasicStroke createStroke(double scale, String widthStyle, IMeasureContext context) {
		return createStroke(this, scale, widthStyle, context);
	}
	
	/**
	 * Defaults are a round cap and a bevel join. The enum ordinals are passed straight to
	 * BasicStroke as its cap and join codes.
	 */
	public static BasicStroke createStroke(IViewElement element, double scale, String widthStyle, IMeasureContext context) {
    EndlineCap cap = getStyleValue(element, "endlineCap", context, EndlineCap.round);
    LineJoin join = getStyleValue(element, "lineJoin", context, LineJoin.bevel);
		return createStroke(element, scale, widthStyle, cap.ordinal(), join.ordinal(), context);
	}	
	
	protected BasicStroke createStroke(double scale, String widthStyle, int cap, int join, IMeasureContext context) {
		return createStroke(this, scale, widthStyle, cap, join, context);
	}
	
	/**
	 * All lengths are multiplied by scale; the line width defaults to 0.1. A dashArray style wins
	 * over dashStroke and dashGap. Example: dashArray "4 2" at scale 2 gives dashes {8, 4}.
	 */
	public static BasicStroke createStroke(IViewElement element, double scale, String widthStyle, int cap, int join, IMeasureContext context) {
    float lineWidth = (float) (scale * getSafeFloatStyleValue(element, widthStyle, context, 0.1F));
    String dashArray = (String) element.getStyleValue("dashArray", context);
    float dashPhase = (float) (scale * getSafeFloatStyleValue(element, "dashPhase", context, 0F));
    
    // A fixed miter limit of 5 is used for every stroke built here.
    float miterLimit = 5;
		try {
			if(dashArray != null) {
				// Tokens are split on single spaces. An empty token, for example from two adjacent
				// spaces, fails to parse and drops to the dashStroke/dashGap path below.
				String[] tokens = dashArray.split(" ");
				float[] array = new float[tokens.length];
				for(int i = 0; i < tokens.length; i++) {
					array[i] = (float) (Double.parseDouble(tokens[i]) * scale);
				}
				return new BasicStroke(lineWidth, cap, join, miterLimit, array, dashPhase); 
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}

    float dashStroke = (float) (scale * getSafeFloatStyleValue(element, "dashStroke", context, 0F));
    float dashGap = (float) (scale * getSafeFloatStyleValue(element, "dashGap", context, 0F));
    // A missing gap copies the dash length, so dashStroke 3 with no dashGap gives a pattern of 3
    // on, 3 off.
    if(dashGap == 0 && dashStroke > 0) dashGap = dashStroke;
    if(dashStroke > 0) {
      return new BasicStroke(lineWidth, cap, join, miterLimit, new float[] {dashStroke, dashGap}, dashPhase);
    } else {
      return new BasicStroke(lineWidth, cap, join, miterLimit);
    }
	}
	
  /**
   * False when the context has no rich view, for example while measuring outside a component.
   */
  public static boolean isSelected(IViewElement view, DrawContext context) {
    return context.getRichView() != null && context.getRichView().isSelectedElement(view);
  }


	/**
	 * Lazily iterates all descendants by expanding every compound element into its children;
	 * reflexive also yields the starting view.
	 */
	public static Iterable<IViewElement> getChildrenClosure(final IViewElement view, boolean reflexive) {
		return CollectionUtils.closureIterable(view, new CollectionUtils.Transformer<IViewElement, Iterable<IViewElement>>() {
			@Override
			public Iterable<IViewElement> transform(IViewElement value) {
				if(value instanceof ICompoundViewElement) return (ICompoundViewElement) value;
				return Collections.emptyList();
			}
		}, reflexive);
	}

	/**
	 * get the children closure, descending only into compound elements accepted by processElement
	 */
	public static Iterable<IViewElement> getChildrenClosure(final IViewElement view, boolean reflexive, final ArgConditional<ICompoundViewElement<?>> processElement) {
		return CollectionUtils.closureIterable(view, new CollectionUtils.Transformer<IViewElement, Iterable<IViewElement>>() {
			@Override
			public Iterable<IViewElement> transform(IViewElement value) {
				// Compound elements rejected by processElement are still yielded themselves, but
				// their children are not visited.
				if(value instanceof ICompoundViewElement && processElement.evaluate((ICompoundViewElement<?>) value)) return (ICompoundViewElement) value;
				return Collections.emptyList();
			}
		}, reflexive);
	}
	
	public Iterable<IViewElement> getChildrenClosure(boolean reflexive) {
		return getChildrenClosure(this, reflexive);
	}


	/**
	 * Compares locations rather than identity, so any child laid out at the first child's location
	 * counts as first. The parent must have at least one child.
	 */
	public static boolean isFirstChildOf(ICompoundViewElement<?> parent, IViewElement child) {
		return parent.getChild(0).getLocation().equals(child.getLocation());
	}
	
	protected HorizontalAlignment getHorizontalAlignment(IMeasureContext context) {
		return getSafeStyleValue("horizontalAlignment", context, HorizontalAlignment.left);
	}

	protected VerticalAlignment getVerticalAlignment(IMeasureContext context) {
		return getSafeStyleValue("verticalAlignment", context, VerticalAlignment.top);
	}


	public <T extends IViewElement> T getAncestorOfType(Class<T> type) {
		return getAncestorOfType(this, type);
	}

	/**
	 * Includes the element itself when it matches, and climbs through every parent, the
	 * DocumentView included.
	 */
	public static <T extends IViewElement> T getAncestorOfType(IViewElement element, Class<T> type) {
		if(element == null) return null;
		if(type.isInstance(element)) return (T) element;
		ICompoundViewElement<?> parent = element.getParent();
		if(parent == null) return null;
		return getAncestorOfType(parent, type);
	}

	/**
	 * Style actions for the host class's active views. build runs from each constructor, so all
	 * action fields are set before the constructor returns.
	 */
	public static abstract class Actions extends ActionControllerBase {

	  private abstract class ActionBase extends MyAbstractAction {
      
      /**
       * Title, icon (key + ".png") and hint (key + "Hint") are all looked up against ViewElement's
       * resources for the current locale.
       */
      public ActionBase(final String key) {
        super(MyLocalizable.s(ViewElement.class, getLocale(), key), 
            ResourceManager.getIcon(key + ".png", ViewElement.class), MyLocalizable.s(ViewElement.class, getLocale(), key + "Hint"));
      }
      
      public ActionBase(final String key, String title, Object ... hintArgs) {      
        super(title, ResourceManager.getIcon(key + ".png", ViewElement.class), MyLocalizable.s(ViewElement.class, getLocale(), key + "Hint", hintArgs));
      }
      
      public ActionBase(final String key, String title, Class clazz, Object ... hintArgs) {      
        super(title, ResourceManager.getIcon(key + ".png", clazz), MyLocalizable.s(clazz, getLocale(), key + "Hint", hintArgs));
      }
      
      /**
       * Used with alignment enums: the value must be a TitleProvider and also an IconProvider, and
       * its title is passed into the hint text.
       */
      public ActionBase(TitleProvider e, String key) {      
        super(e.getTitle(getLocale()),  ((IconProvider) e).getIcon(), MyLocalizable.s(ViewElement.class, getLocale(), key + "Hint", e.getTitle(getLocale())));
      }
	  }
	  

	  protected abstract Class<? extends IViewElement> getHostClass();

	  public IViewElement getActiveView() {
	    return getActiveView(getHostClass());
	  }


	  /**
	   * A multi-selection wins when it holds more than one element; otherwise the result is the
	   * single active view of the host class, or an empty array.
	   */
	  public IViewElement[] getActiveViews() {
	    IViewElement[] views = getRichView().getSelectedElements();
	    if(views != null && views.length > 1) return views;
	    IViewElement view = getActiveView();
	    return view != null ? new IViewElement[] { view } : new IViewElement[0];
	  }
	  

	  public Actions(ActionContext context) {
	    super(context);
	    build();
	  }
    public Actions(ActionContext context, Class clazz) {
      super(context, clazz);
      build();
    }
	  
  
		public Action actionProperties, actionBackColor, actionBackColor2, actionForeColor, actionBorderColor;
		private final static Icon DEFAULT_ICON_LAYER = ResourceManager.getIcon("default.png", ViewElement.class);
		
		/**
		 * Paints the wrapped icon and then the shared "default" overlay on top; its size is the
		 * wrapped icon's size.
		 */
		private static class DefaultIcon implements Icon {
		  private Icon icon;
		  
		  public DefaultIcon(Icon icon) {
		    this.icon = icon;
		  }
		  
      public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
        DEFAULT_ICON_LAYER.paintIcon(c, g, x, y);
      }
      public int getIconWidth() {
        return icon.getIconWidth();
      }
      public int getIconHeight() {
        return icon.getIconHeight();
      }
		}
		
	  /**
	   * The icon is built fresh whenever SmallIcon is requested, so the reset action shows the
	   * current effective value with the default overlay.
	   */
	  private abstract class SetToDefaultActionBase extends MyAbstractAction {
	    
	    public SetToDefaultActionBase(final String key) {
	      super(MyLocalizable.s(ViewElement.class, getLocale(), "default"), null, MyLocalizable.s(ViewElement.class, getLocale(), key + "Hint",  MyLocalizable.s(ViewElement.class, getLocale(), "default")));
	    }
	    @Override
      public Object getValue(String key) {
	      return key.equals("SmallIcon") ? new DefaultIcon(getIcon()) : super.getValue(key); 
	    }
	    
	    protected abstract Icon getIcon();
	  }
	  
		protected Action[] verticalAlignmentActions = new Action[VerticalAlignment.values().length];
		/**
		 * One extra slot at the end holds the reset-to-default action, and the toolbar's
		 * horizontal buttons mirror this length.
		 */
		protected Action[] horizontalAlignmentActions = new Action[HorizontalAlignment.values().length + 1];

		private void build() {
			actionProperties = new ActionBase("properties") {
				public void actionPerformed(ActionEvent e) {
					RichViewPopupMenu.elementProperties(context.getRichView(), getActiveViews());
				}
			};
			
			for (final VerticalAlignment a : VerticalAlignment.values()) {
				verticalAlignmentActions[a.ordinal()] = new ActionBase(a, "setVerticalAlignment") {
					public void actionPerformed(ActionEvent e) {
						// Alignment actions work on getActiveView only, not on every active view,
						// and need one to be present.
						setVerticalAlignment(getActiveView().getModel(), a);
						RichView richView = getRichView();
						richView.fireActiveElementsChanged();
						richView.requestFocusInWindow();
					}
				};
			}
			for (final HorizontalAlignment a : HorizontalAlignment.values()) {
				horizontalAlignmentActions[a.ordinal()] = new ActionBase(a, "setHorizontalAlignment") {
					public void actionPerformed(ActionEvent e) {
						setHorizontalAlignment(getActiveView(), a, context);
						RichView richView = getRichView();
						richView.fireActiveElementsChanged();
						richView.requestFocusInWindow();
					}
				};
			}
			
			// Passes null as the alignment, the same way the color menu's Auto entry resets a
			// style; the toolbar then highlights the last button.
			horizontalAlignmentActions[HorizontalAlignment.values().length] = new SetToDefaultActionBase("setHorizontalAlignment") {
					public void actionPerformed(ActionEvent e) {
						setHorizontalAlignment(getActiveView(), null, context);
						RichView richView = getRichView();
						richView.fireActiveElementsChanged();
						richView.requestFocusInWindow();
					}
					
					@Override
	        protected Icon getIcon() {
	          // The icon shows the effective alignment, which falls back to left when no style
	          // sets one.
	          return ViewStyleElement.<HorizontalAlignment>getSafeStyleValue(getActiveView(), "horizontalAlignment", context, HorizontalAlignment.left).getIcon();
	        }				
				};
			
			// Each color action uses a ColorIcon whose bar shows the color that all active views
			// share for that style.
			actionBackColor = new MyAbstractAction(s("backColor"), new ColorIcon(ResourceManager.getIcon("backColor.png", Paragraph.class), "backColor"), s("backColorHint")) {
				public void actionPerformed(ActionEvent e) {
				  displayColorMenu(e, "backColor");			
				}
				
			};
			actionForeColor = new MyAbstractAction(s("foreColor"), new ColorIcon(ResourceManager.getIcon("foreColor.png", Paragraph.class), "foreColor"), s("foreColorHint")) {
				public void actionPerformed(ActionEvent e) {
					displayColorMenu(e, "foreColor");			
				}
				
			};
			actionBackColor2 = new MyAbstractAction(s("backColor2"), new ColorIcon(ResourceManager.getIcon("backColor2.png", Paragraph.class), "backColor2"), s("backColor2Hint")) {
				public void actionPerformed(ActionEvent e) {
					displayColorMenu(e, "backColor2");			
				}
			};
			actionBorderColor = new MyAbstractAction(s("borderColor"), new ColorIcon(ResourceManager.getIcon("borderColor.png", Paragraph.class), "borderColor"), s("borderColorHint")) {
				public void actionPerformed(ActionEvent e) {
					displayColorMenu(e, "borderColor");			
				}
			};
		}
		
		
		/**
		 * Builds a GridBag popup with width columns: Auto, the standard colors, a toggle for more
		 * or fewer colors, optionally the other colors, and Custom. Every choice sets the style on
		 * all active views and refreshes the editor toolbar.
		 */
		private void displayColorMenu(final ActionEvent event, final String styleName) {
		  final IViewElement[] views = getActiveViews();
		  // Both values are null when the active views disagree, and the icons then show that no
		  // common color exists.
		  Color auto = getCommonAutoColor(views, styleName); 
		  Color current = getCommonColor(views, styleName); 
		  
			JPopupMenu menu = new JPopupMenu();
			boolean showAll = "true".equals(OptionsCache.get(ColorManager.class, "showAll"));
			// Five columns for the short list and ten when all colors are shown; the separators
			// and full-row items span this width.
			final int width = showAll ? 10 : 5;
	    GBContext c = new GBContext(width);
	    menu.setLayout(new GridBagLayout());
			menu.add(new JMenuItem(new MyAbstractAction("Auto", ColorCellRenderer.getColorIcon(auto), s("restoreTheColorToDefault")) {
			  public void actionPerformed(ActionEvent e) {
			    for(IViewElement view : views) {
		        StyleElement.setCustomStyleValue(view.getModel(), new StyleValue(styleName, null));
			    }
		      RichDocEditorToolbar.update();
			  }
			}), c.fill(GridBagConstraints.HORIZONTAL).next(width, 1));
			
			addSeparator(menu, width, c);
      addColors(styleName, views, menu, c, width, ColorManager.getStandardColors());
			addSeparator(menu, width, c);
			
			menu.add(new JMenuItem(new MyAbstractAction(showAll ? "<<<" : ">>>", showAll ? s("lessColors") : s("moreColors")) {
			  public void actionPerformed(ActionEvent e) {
	        // Flips the stored preference and reopens the menu from the same event, so it shows at
	        // once with the other column count.
	        OptionsCache.put(ColorManager.class, "showAll", !showAll);
	        displayColorMenu(event, styleName);
			  }
			}), c.fill(GridBagConstraints.HORIZONTAL).next(width, 1));
			
			if(showAll) {
		    addSeparator(menu, width, c);
		    addColors(styleName, views, menu, c, width, ColorManager.getNonStandardColors());
			}

			addSeparator(menu, width, c);
			
			menu.add(new JMenuItem(new AbstractAction(s("custom") + "...", ColorCellRenderer.getColorIcon(current)) {
				public void actionPerformed(ActionEvent e) {
					Color color =
						ColorDialog.showDialog(
							context.getRichView(),
							current);
					if (color != null) {
					  for(IViewElement view : views) {
					    StyleElement.setCustomStyleValue(view.getModel(), new StyleValue(styleName, color));
					  }
					  RichDocEditorToolbar.update();
					}
				}
			}), c.fill(GridBagConstraints.HORIZONTAL).next(width, 1));
			
			
			// The event source must be a Component; the menu opens just below it.
			Component comp = (Component) event.getSource();
			menu.show(comp, 0, comp.getHeight());
		}
		
		/**
		 * Returns the value the views share, or null as soon as two differ; an empty array also
		 * gives null.
		 */
		private Color getCommonAutoColor(IViewElement[] views, String styleName) {
		  Color commonColor = null;
		  for(IViewElement view : views) {
		    Color c = (Color) ViewStyleElement.getAutoStyleValue(view, styleName, context);
		    if(commonColor == null) commonColor = c;
		    else if(!commonColor.equals(c)) return null;
		  }
		  return commonColor;
		}
		
		private Color getCommonColor(IViewElement[] views, String styleName) {
		  Color commonColor = null;
		  for(IViewElement view : views) {
		    Color c = StyleElement.getCustomStyleValue(view.getModel(), styleName, null);
		    if(commonColor == null) commonColor = c;
		    else if(!commonColor.equals(c)) return null;
		  }
		  return commonColor;
		}

		/**
		 * Each color becomes one small grid cell. Glue then pads the last row, so the next
		 * full-width item starts on a fresh row. Example: 17 colors in 5 columns gets 3 glue
		 * cells, making 20.
		 */
		private void addColors(final String styleName, final IViewElement[] views, JPopupMenu menu, GBContext c, final int width, Iterable<Color> colors) {
      int index = 0;
      for(final Color color : colors) {
        menu.add(new SmallMenuItem(new MyAbstractAction(ColorCellRenderer.getColorIcon(color), ColorManager.toString(color, getLocale())) {
          public void actionPerformed(ActionEvent e) {
            for(IViewElement view : views) {
              StyleElement.setCustomStyleValue(view.getModel(), new StyleValue(styleName, color));
            }
            RichDocEditorToolbar.update();
          }
        }), c.next());
        index++;
      }

      while((index % width) != 0) {
        menu.add(Box.createGlue(), c.next());
        index++;
      }
    }

    private void addSeparator(JPopupMenu menu, final int width, GBContext c) {
      menu.add(new JPopupMenu.Separator(), c.fill(GridBagConstraints.HORIZONTAL).next(width, 1));
    }
    
	  public class ColorIcon implements Icon {
	    
	    private Icon innner;
	    private String styleName;
	    
	    public ColorIcon(Icon icon, String styleName) {
	      innner = icon;
	      this.styleName = styleName;
	    } 
	    
      public void paintIcon(Component c, Graphics g, int x, int y) {
        innner.paintIcon(c, g, x, y);
        int w = getIconWidth(), h = getIconHeight();
        
        g.setColor(getColor());
        // Example: a 16-pixel icon gives u = 2 and th = 3, so a 3-pixel bar spanning the full
        // width is drawn from y + 12.
        int u = w / 8;
        int th = 3 * u / 2;
        g.fillRect(x, y + h - th - u / 2, w, th);
      }
      
      private Color getColor() {
      	Color commonColor = null;
        for(IViewElement view : getActiveViews()) {
        	Object cv = view.getStyleValue(styleName, context);
	        // A ColorMask is combined with white to give a color that can be displayed; a null
	        // result makes the bar draw with whatever null means to Graphics.setColor.
	        Color c = (cv instanceof ColorManager.ColorMask ? ((ColorManager.ColorMask) cv).combine(Color.WHITE) : ((Color) cv));
	        if(commonColor == null) commonColor = c;
          else if(!commonColor.equals(c)) return null;
        }
        return commonColor;
      }

      public int getIconWidth() { return innner.getIconWidth(); }
      public int getIconHeight() { return innner.getIconHeight(); }
	  }
		
		private void setVerticalAlignment(IContentElement element, VerticalAlignment alignment) {
			StyleElement.setCustomStyleValue(element, new StyleValue("verticalAlignment", alignment, false));				
			StyleElement.fireContentChanged(element);
		}
		
		/**
		 * Unlike the vertical case, this also remeasures the nearest style ancestor that is a view
		 * element, with child layouts invalidated, so that lines are realigned.
		 */
		private void setHorizontalAlignment(IViewStyleElement element, HorizontalAlignment alignment, ActionContext context) {
			StyleElement.setCustomStyleValue(element.getModel(), new StyleValue("horizontalAlignment", alignment, true));
			StyleElement.fireContentChanged(element.getModel());
			ViewStyleElement.getStyleAncestorOfType(element, IViewElement.class).invalidateContent(context, true);
		}
		
		/**
		 * Sets the class on every active view's model, so the multi-selection case changes them
		 * all.
		 */
		public void setClazz(String clazz) {
		  for(IViewElement element : getActiveViews()) {
		    element.getModel().setClazz(clazz);
		  }
		  RichDocEditorToolbar.repaintToolbar();
		}
	}
	
	
	public static class ToolBar extends JToolBar {

	  public ToolbarButton[] verticalAlignmentButtons;
		public ToolbarButton[] horizontalAlignmentButtons;
		
    protected MyComboBox classCombo;
		
		public ToolBar(String name) {
		  super(name);
		}
		
		@Override
		public String toString() {
      return "toolbar: " + getName();
		}
		
		/**
		 * Vertical buttons follow the effective alignment. Horizontal buttons follow only the
		 * custom value, so with no custom alignment the last (default) button is selected.
		 */
		public void update(ViewElement.Actions actions, IViewElement view) {
			if(verticalAlignmentButtons != null) {
		    // A null context is passed to the style lookup here.
		    Enum va = ViewStyleElement.getSafeStyleValue(view, "verticalAlignment", null, (VerticalAlignment) null);
      	for(int i = 0; i < verticalAlignmentButtons.length; i++) verticalAlignmentButtons[i].setSelected(va != null && va.ordinal() == i);
			}
			
			if(horizontalAlignmentButtons != null) {
        Enum ham = StyleElement.getCustomStyleValue(view.getModel(), "horizontalAlignment", (HorizontalAlignment) null);
      	for(int i = 0; i < horizontalAlignmentButtons.length; i++) horizontalAlignmentButtons[i].setSelected(
      	    ham != null && ham.ordinal() == i || ham == null && i == horizontalAlignmentButtons.length - 1);
			}
      MySwingUtils.reconfigure(this);
		}
		
		
		/**
		 * adds the action as a ToolbarButton and returns that button
		 */
    public JButton add(Action a) {
      ToolbarButton button = new ToolbarButton(a);
			add(button);
	    return button;
    }
		
		/**
		 * Free-form per-toolbar storage, handed out directly so callers can read and write it.
		 */
		private Hashtable<String, Object> userValues = new Hashtable<String, Object>();
		
		public Hashtable<String, Object> getUserValues() {
			return userValues;
		}

	}
	

  public static abstract class ToolbarController extends ToolbarControllerBase {
 
    public ToolbarController(ActionContext context, JToolBar oldToolbar, String name) {
      super(context, oldToolbar, name);
    }

    protected abstract Actions getActions();
    
    /**
     * Fills in a fixed order: the element icon and a separator (only when there is an active
     * view), the class combo, the properties button, and a separator.
     */
    public void fillToolbar() {
      ToolBar toolbar = (ToolBar) this.toolbar;
      Icon icon = createToolbarIcon();
      
      if(icon != null) {
        toolbar.add(new JLabel(icon));
        toolbar.addSeparator();
      }
      
      addClassCombo();
      toolbar.add(new ToolbarButton(getActions().actionProperties));
      toolbar.addSeparator();
    }
    
    protected Icon createToolbarIcon() {
      // Returns null when there is no active view at creation time. Otherwise the icon looks up
      // the active view at each paint, so it follows later changes at a fixed 16x16 size.
      return getActions().getActiveView() == null ? null : new Icon() {

        public void paintIcon(Component c, Graphics g, int x, int y) {
          IViewElement view = getActions().getActiveView();
          if(view != null) {
            Icon icon = view.getModel().getIcon();
            if(icon != null) icon.paintIcon(c, g, x, y);
          }
        }

        public int getIconWidth() { return 16; }
        public int getIconHeight() { return 16; }
      };
    }

    protected JToolBar createToolbar(final String name) {
      return new ToolBar(name);
    }
    
    public ToolBar getToolbar() {
      return (ToolBar) toolbar;
    }    
    
    protected String getTagName() {
      IViewElement active = getActions().getActiveView();
      return active != null ? active.getModel().getTagName() : null;
    }
    
    /**
     * The combo is editable. Typed names are trimmed, and a blank entry becomes null to clear the
     * class; a null selection is ignored.
     */
    protected void addClassCombo() {
      final MyComboBox classCombo = new MyComboBox();
      classCombo.setPrototypeDisplayValue("The Prototype");
      classCombo.setPreferredSizeByContent(false);
      
      classCombo.setModel(createComboModel());
      classCombo.setEditable(true);
      classCombo.setSelectedItemExplicit(getCommonClazz());
      classCombo.addSelectionListener(new MyComboBox.SelectionListener() {
        public void selectionChanged(Object oldValue, Object newValue) {
          String clazz = (String) classCombo.getSelectedItem();
          if(clazz != null) {
            clazz = clazz.trim();
            if(clazz.length() == 0) clazz = null;
            setClazz(clazz);
          }
        }
      });
      
      getToolbar().classCombo = classCombo;
      toolbar.add(classCombo);
    }
    
    /**
     * Lists the class names that the display styles define for the active view's tag name; the tag
     * name is null when no view is active.
     */
    protected ComboBoxModel createComboModel() {
      return new DefaultComboBoxModel(StyleElement.collectClassNames(context.getRichView().getStyles(RichView.StyleCategory.DISPLAY), getTagName()));
    }
    
    /**
     * An existing toolbar keeps its combo and only gets a fresh model and selection, so its
     * components aren't rebuilt.
     */
    protected void updateExistingToolbar() {
      if(getToolbar().classCombo != null) {
        getToolbar().classCombo.setModel(createComboModel());
        getToolbar().classCombo.setSelectedItemExplicit(getCommonClazz());
      }
      super.updateExistingToolbar();
    }
    

    @SuppressWarnings("unchecked")
    protected String getCommonClazz() {
      IViewElement view = getActions().getActiveView();
      if(view != null) return view.getModel().getClazz();
      
      String clazz = null;
      BooleanGauge first = new BooleanGauge(true);
      for(IViewElement e : getActiveViews()) {
        if(first.reset()) clazz = e.getModel().getClazz();
        else if(!DefaultComparator.equal(clazz, e.getModel().getClazz())) return null;
      }
      return clazz;
    }

		protected IViewElement[] getActiveViews() {
			return getActions().getActiveViews();
		}
    
    /**
     * Button i starts selected when i matches the given alignment's ordinal; the button array
     * replaces any earlier one on the toolbar.
     */
    protected void addVerticalAlignmentButtons(VerticalAlignment alignment) {
      toolbar.addSeparator();
      getToolbar().verticalAlignmentButtons = new ToolbarButton[VerticalAlignment.values().length];
      for(int i = 0; i < getActions().verticalAlignmentActions.length; i++) {
        toolbar.add(getToolbar().verticalAlignmentButtons[i] = new ToolbarButton(getActions().verticalAlignmentActions[i], i == alignment.ordinal()));
      }
    }

    protected void addHorizontalAlignmentButtons(HorizontalAlignment alignment) {
      toolbar.addSeparator();
      // Sized one larger than the enum to match the extra reset action in
      // horizontalAlignmentActions.
      getToolbar().horizontalAlignmentButtons = new ToolbarButton[HorizontalAlignment.values().length + 1];
      for(int i = 0; i < getActions().horizontalAlignmentActions.length; i++) {
        toolbar.add(getToolbar().horizontalAlignmentButtons[i] = new ToolbarButton(getActions().horizontalAlignmentActions[i], i == alignment.ordinal()));
      }
    }    
    
    protected void setClazz(String clazz) {
      getActions().setClazz(clazz);
    }
	}
	
	
	
	// tree utils:
	
	public static IViewElement getRootPage(IViewElement element) {
	  while(element.getParent() != null && !(element.getParent() instanceof DocumentView)) element = element.getParent();
	  // Stops below the DocumentView, so the result is the top-level page that contains the
	  // element, or the element itself when it is already top level.
	  return element;
	}
	
	/**
	 * getStyleValue but with a default value
	 */
	public static <T> T getStyleValue(IViewElement m, String styleName, IMeasureContext context, T def) {
	  // The unchecked cast isn't verified here; a style of another type fails with a
	  // ClassCastException where the caller uses the result.
	  T value = (T) m.getStyleValue(styleName, context);
		return value != null ? value : def;
	}

  /**
   * An explicitly set style parent takes precedence over the view-tree parent for style
   * inheritance.
   */
  public IViewStyleElement getStyleParent() {
    return styleParent != null ? styleParent : getParent();
  }
  
  
  public IViewElement getNextSibling() {
    return getNextSibling(this);
  }
  
  
  /**
   * The parent must be non-null; the last child gets null.
   */
  public static IViewElement getNextSibling(IViewElement element) {
    ICompoundViewElement parent = element.getParent();
    int index = parent.indexOf(element);
    return index < parent.getChildCount() - 1 ? parent.getChild(index + 1) : null;
  }
  
  public static IViewElement getPreviousSibling(IViewElement element) {
    ICompoundViewElement parent = element.getParent();
    int index = parent.indexOf(element);
    return index > 0 ? parent.getChild(index - 1) : null;
  }
  
  public boolean vetoPopupMenu(IMeasureContext context) {
    // delegates the decision to the parent
    if(parent != null) return parent.vetoPopupMenu(context);
    // Without a parent, the popup menu is allowed.
    return false;
  }

  /**
   * Checks strict ancestry: an element is not its own ancestor. The climb passes through the
   * DocumentView up to the root.
   */
  public static boolean isAncestorOf(IViewElement ancestor, IViewElement child) {
    IViewElement parent = child.getParent();
    if(parent == null) return false;
    if(parent == ancestor) return true;
    return isAncestorOf(ancestor, parent);
  }

}
