/*
 * Displays and edits a rich document in Swing. It builds a view tree, held in rootPage, from a
 * Document model and paints it with caret, range selection and selected elements. Mouse and key
 * events are turned into key strokes and calls on view elements, and a document change listener
 * keeps the view tree in step with model edits. The caret, anchor, selectedElements, rootPage and
 * the per-category style cache are shared by nearly every method, and most changes to them happen
 * while holding the AWT tree lock. Until setDocument supplies a document, rootPage is null and the
 * input handlers that need it return early or do nothing. Ctrl+wheel zoom previews, background
 * spell checking, two-up printing, dictionary tooltips, glossary autocomplete and autocorrect are
 * built on the same state.
 */
package org.jallerex.richDoc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jallerex.dict.DictionaryManager;
import org.jallerex.dict.DictionarySpec;
import org.jallerex.dict.IDictionaryEntry;
import org.jallerex.dict.gui.DictionaryModellesDialog;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.view.DrawingElementView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.model.AutoCorrectDatabase;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.GlossaryRef;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IDocumentChangeListener;
import org.jallerex.richDoc.model.IHyperlinkTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.ObjectHyperlinkTarget;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.modelBrowser.ModelBrowserFrame;
import org.jallerex.richDoc.print.RichViewPrinter;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.LoadException;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.richDoc.style.StylesDecorator;
import org.jallerex.richDoc.swing.RichFieldListRenderer;
import org.jallerex.richDoc.tooltip.RichTooltip;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ActionControllerBase;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CaretModel;
import org.jallerex.richDoc.view.CaretResult;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.HyperLinkView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.PageView;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.StyleParentRedirector;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.ViewStyleElement;
import org.jallerex.richDoc.view.WordView;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.concurrent.TimeMeasurer;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.gui.hintList.HintListComponent;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.CursorProvider;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.metadata.Debug;
import org.jallerex.utils.printing.CompoundPageable;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleFileFilter;
import org.jallerex.utils.xml.XmlBuffer;

/**
 * As a Scrollable it lets an enclosing JScrollPane ask whether to wrap at the viewport width, and
 * as a DisposeListener it saves scale and navigator placement and stops its background work when
 * disposed.
 */
public class RichView extends JComponent implements Scrollable, ClipboardOwner, DisposeListener {

	/**
	 * Sets up the blink timer, platform antialiasing, the caret listener and the saved zoom;
	 * mouse, key and focus listeners are attached on a later event-queue turn, so they are absent
	 * right after construction.
	 */
	@SuppressWarnings("deprecation")
    public RichView() {
		setOpaque(true);
		setFocusable(true);
		setBackground(UIManager.getColor("TextPane.background"));

		// The 500 ms blink timer runs only between showCaret on focus gain and hideCaret on focus
		// loss; each tick flips caretVisible and repaints the caret strip.
		caretTimer = new Timer (500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				caretTimerTick();
			}
		});
		// Antialiasing stays false off Windows unless setAntialiasing is called; under Windows a
		// RichField turns it on only when the Windows look and feel is active, other views always.
		if (System.getProperty("os.name").startsWith("Windows")) {
			if (this instanceof RichField)
				antialiasing = UIManager.getLookAndFeel().getClass().getName().endsWith(".WindowsLookAndFeel");
			else
				antialiasing = true;
		}

		// Listener registration is deferred to the event thread, so any listener added
		// synchronously by a caller runs before these on the same events.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				registerListeners();
			}
		});

		// Keeps the model browser's selected node on the caret's model, and keeps the hint list
		// open only while the caret stays inside the word that started autocomplete; moving
		// elsewhere hides it.
		addCaretListener(new ICaretChangeListener() {
			public void caretMoved(Caret caret) {
				if (navigator != null)
					navigator.selectNode(caret != null ? caret.getWord().getModel() : null);

				if (hintWord != null && (caret != null && hintWord == caret.getWord()))
					autoComplete();
				else
					hintList.hideDrop();
			}
		});
		{
			// The zoom factor saved per class by disposed() is restored here; a stored value that
			// cannot be parsed throws NumberFormatException from the constructor.
			String scale = OptionsCache.get(getClass(), "scale");
			if (scale != null)
				this.scale = Float.parseFloat(scale);
		}
	}

	/**
	 * RichField instances never get the shared editor toolbar; other views get it only while both
	 * editable and enabled.
	 */
	public boolean hasToolbar() {
		return !(this instanceof RichField) && isEditable() && isEnabled();
	}

	@Override
    public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Switches to the text field background colours, replacing the text pane colour set in the
		// constructor, so a disabled view looks greyed out.
		setBackground(UIManager.getColor("TextField." + (enabled ? "background" : "disabledBackground")));
		repaint();
		if (!(this instanceof RichField)) {
			if (hasToolbar())
				RichDocEditorToolbar.displayToolbar(this);
			else if (isShowing())
				RichDocEditorToolbar.hideToolbar();
		}
    }

	/**
	 * When false, component resizes no longer invalidate the layout, so the text keeps its current
	 * wrapping until something else invalidates it.
	 */
	private boolean handleResize = true;

	public void setHandleResize(boolean b) {
		handleResize = b;
	}

	private void registerListeners() {
		// Re-lays out only when the width changes, because wrapping depends on width alone;
		// oldWidth starts at -1 so the first resize always passes.
		addComponentListener(new ComponentAdapter() {
			int oldWidth = -1;
			public void componentResized(ComponentEvent e) {
				if (handleResize && (oldWidth == -1 || getWidth() != oldWidth)) {
					oldWidth = getWidth();
					if (rootPage != null)
						rootPage.invalidateLayout();
					repaint();
				}
			}
		});

		// Keys are split between two callbacks so each key reaches processKeyPressed once: control
		// keys from keyPressed, printable characters without Ctrl from keyTyped. Ctrl+Space opens
		// autocomplete and Escape forgets the word autocomplete started on.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown() && !e.isAltDown() && !e.isShiftDown()) {
					autoComplete();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && hintWord != null)
					hintWord = null;
				else if (isControlEvent(e))
					processKeyPressed(e);
			}
			// A key counts as control when it has no character or its character is at most a space
			// or is DEL; Enter ('\n') and space therefore go through keyPressed, while 'a' goes
			// through keyTyped.
			private boolean isControlEvent(KeyEvent e) {
				return e.getKeyChar() == KeyEvent.CHAR_UNDEFINED
				|| e.getKeyChar() <= ' ' || e.getKeyChar() == 127;
			}
			@Override
			public void keyTyped(KeyEvent e) {
				if (!isControlEvent(e) && !e.isControlDown())
					processKeyPressed(e);
			}
		});

		// One listener object takes clicks, motion and wheel events, so press, drag and release
		// share its drag state.
		mouseListener = new MouseListener();
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		addMouseWheelListener(mouseListener);

		// The caret blinks only while the view owns focus, and regaining focus brings the editor
		// toolbar back.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				showCaret();
				if (hasToolbar())
					RichDocEditorToolbar.displayToolbar(RichView.this);
			}
			public void focusLost(FocusEvent e) {
				hideCaret();
			}
		});

		// For in-document targets that are compound elements, following a link moves the caret to
		// the element's first word and scrolls so it sits near the top of the viewport.
		addHyperlinkNavigatedListener(new HyperlinkNavigatedAdapter() {
			@Override
			public void hyperlinkNavigated(RichView source, Object target) {
				if (target instanceof ICompoundContentElement) {
					WordView word = (WordView)locateView(CompoundContentElement.findFirstWord((ICompoundContentElement)target));
					setCaret(new Caret(word, 0), true);
					scrollToCaret(true);
				}
			}
		});
	}

	private boolean editable = true;
	private ArrayList<ICaretChangeListener> caretListeners = new ArrayList<ICaretChangeListener>();
	private ArrayList<IActiveElementsChangeListener> activeElementsChangeListeners = new ArrayList<IActiveElementsChangeListener>();
	private ArrayList<INewDocumentListener> newDocumentListeners = new ArrayList<INewDocumentListener>();
	/**
	 * Starts as the immutable empty set; setSelectedElements replaces it with a LinkedHashSet,
	 * whose iteration order makes the first-passed element the one used by getActiveElement and
	 * the popup menu.
	 */
	private Set<IViewElement> selectedElements = Collections.emptySet();
	private AutoCorrectDatabase autoCorrect = AutoCorrectDatabase.getInstance();
	/**
	 * Runnables queued here are drained in order at the start of paintComponent, under the tree
	 * lock, before anything is drawn.
	 */
	private LinkedList<Runnable> paintActions = new LinkedList<Runnable>();

	/**
	 * Read-only views animate drawings and editable ones do not; returns this so calls can be
	 * chained.
	 */
	public RichView setEditable(boolean editable) {
		setEditable(editable, !editable);
		return this;
	}

	/**
	 * Turning editing off first clears element selection and silently drops caret and anchor, so
	 * no stale caret remains in a read-only view.
	 */
	public void setEditable(boolean editable, boolean enableAnimation) {
		if (!editable) {
			setSelectedElements();
			resetCaretAndSelection();
		}
		this.editable = editable;
		animationEnabled = enableAnimation;
		updateAnimationTimer();
	}

	public boolean isEditable() {
		return editable;
	}
	
	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}
	
	public boolean isAntialiasing() {
		return antialiasing;
	}

	/**
	 * Does nothing if the same elements are already selected, in any order. Otherwise it repaints
	 * the old and the new areas, and a non-empty selection drops the caret, because caret and
	 * element selection are kept exclusive. Calling with no arguments clears the selection.
	 */
	public void setSelectedElements(IViewElement ... elements) {
		if (!same(elements)) {
			DrawContext context = createDrawContext();
			Set<IViewElement> oldSelected = selectedElements;
			selectedElements = new LinkedHashSet<IViewElement>(Arrays.asList(elements));
			repaint(context, oldSelected);
			repaint(context, selectedElements);
			if (!selectedElements.isEmpty())
				resetCaret();
			fireActiveElementsChanged();
		}
	}

	/**
	 * Elements inside a drawing repaint the whole enclosing drawing's bounds rather than their
	 * own; each area is shifted by the insets into component coordinates and grown by 10 on each
	 * side so outlines drawn around the element are covered.
	 */
	private void repaint(DrawContext context, Set<IViewElement> selection) {
		Insets insets = getInsets();
		for (IViewElement view1: selection) {
			DrawingView drawing = null;
			if (view1 instanceof DrawingElementView ||
				view1 instanceof DrawingView)
				drawing = ViewElement.getAncestorOfType(view1, DrawingView.class);

			Rectangle r = drawing != null ? drawing.getAbsoluteBounds(true, context) :
				ViewElement.getAbsoluteBounds(view1);
			if (r != null) {
				r = r.move(new Vector(insets.left, insets.top));
				repaint(r.inflate(10, 10).toAwtCeil());
			}
		}
	}

	/**
	 * Adds or removes one element through setSelectedElements, so the repaint, caret reset and
	 * listener notification happen as for any selection change.
	 */
	public void toggleSelectedElement(IViewElement element) {
		if (isSelectedElement(element))
			setSelectedElements(ArrayUtils.deleteValue(getSelectedElements(), element));
		else
			setSelectedElements(ArrayUtils.addValue(getSelectedElements(), element));
	}

	/**
	 * Makes the element rebuild its content with a fresh draw context; used after each animation
	 * step.
	 */
	public void invalidateElement(IViewElement element) {
		DrawContext context = createDrawContext();
		element.invalidateContent(context, false);
	}

	/**
	 * Compares only the count and membership, so order does not matter.
	 */
	private boolean same(IViewElement[] elements) {
		if (elements.length != selectedElements.size())
			return false;
		for (int i = 0; i < elements.length; i++) {
			if (!selectedElements.contains(elements[i]))
				return false;
		}
		return true;
	}

	public boolean isSelectedElement(IViewElement element) {
		return selectedElements.contains(element);
	}

	public IViewElement[] getSelectedElements() {
		return selectedElements.toArray(new IViewElement[selectedElements.size()]);
	}

	/**
	 * Returns null both when nothing and when several elements are selected.
	 */
	public IViewElement getSelectedElement() {
		return selectedElements.size() == 1 ? selectedElements.iterator().next() : null;
	}

	public void addCaretListener(ICaretChangeListener listener) {
		caretListeners.add(listener);
	}

	public void removeCaretListener(ICaretChangeListener listener) {
		caretListeners.remove(listener);
	}

	public void addActiveElementsChangeListener(IActiveElementsChangeListener listener) {
		activeElementsChangeListeners.add(listener);
	}

	public void removeActiveElementsChangeListener(IActiveElementsChangeListener listener) {
		activeElementsChangeListeners.remove(listener);
	}

	public void addNewDocumentListener(INewDocumentListener listener) {
		newDocumentListeners.add(listener);
	}

	public void removeNewDocumentListener(INewDocumentListener listener) {
		newDocumentListeners.remove(listener);
	}

	/**
	 * Lets clients add to or replace the context menu built for inline elements such as words.
	 */
	public static interface PopupMenuCustomizer {
		public JPopupMenu customizePopupMenu (JPopupMenu popupMenu, IInlineViewElement element);
	}

	private PopupMenuCustomizer popupMenuCustomizer;
	public void setPopupMenuCustomizer(PopupMenuCustomizer popupMenuCustomizer) {
		this.popupMenuCustomizer = popupMenuCustomizer;
	}

	/**
	 * Returns the customizer's menu when one is installed, otherwise the menu passed in.
	 */
	protected JPopupMenu customizePopupMenu(JPopupMenu result, IInlineViewElement element) {
		if (popupMenuCustomizer != null)
			result = popupMenuCustomizer.customizePopupMenu(result, element);
		return result;
	}

	/**
	 * Read-only views have no active element; otherwise the caret's word wins over selected
	 * elements, and the first selected element is used only when there is no caret.
	 */
	public IViewElement getActiveElement() {
		if ((caret == null && selectedElements.size() == 0) || !isEditable())
			return null;

		if (caret != null)
			return caret.getWord();
		else
			return selectedElements.iterator().next();
	}

	/**
	 * The caret is the moving end of a range and the anchor its fixed end; a null anchor means no
	 * range selection, and both are package-visible so SelectionProcessor and RichField can read
	 * them.
	 */
	Caret		caret;
	Caret		anchor;

	protected SelectionProcessor selectionProcessor = new SelectionProcessor(this);
	private ModelBrowserFrame navigator;
	private boolean antialiasing;

	/**
	 * lastTooltipElement and tooltipLocation pin the tooltip position while the same element stays
	 * under the mouse.
	 */
	private IViewStyleElement tooltipElement;
	private IViewStyleElement lastTooltipElement;
	private Point tooltipLocation;

	/**
	 * Holds press-to-release drag state: dragBounds is the dead zone around the press, hoverView
	 * the element that claimed the press, hoverObject the handle it returned from
	 * processMouseHover, and dragStart the press point in that element's local coordinates.
	 */
	private class MouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {
		private Rectangle dragBounds;
		private boolean dragging;
		private Object hoverObject;
		private IViewElement hoverView;
		private org.jallerex.utils.geom.geom2d.Point dragStart;
		private IViewElement lastHoverView;

		/**
		 * Called by setDocument so that a drag begun on the old view tree is not continued on it.
		 */
		public void reset() {
			hoverView = null;
			hoverObject = null;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Popup triggers are checked on both press and release because platforms report them
			// on different events.
			if (e.isPopupTrigger())
				popupMenu(e);
			else if (e.getButton() == MouseEvent.BUTTON1 && rootPage != null) {
				// The element under the pointer gets the press first. If processMouseHover returns
				// a handle the element owns the drag whatever the click returns; otherwise it owns
				// it only when processMouseClick returns true.
				requestFocus();
				org.jallerex.utils.geom.geom2d.Point p = getPoint(e);
				ActionContext context = createActionContext();
				IViewElement viewAtCursor = findElementAtLocation(p, context);
				hoverView = null;
				if (viewAtCursor != null) {
					Rectangle b = ViewElement.getAbsoluteBounds(viewAtCursor);
					if (b != null) {
						org.jallerex.utils.geom.geom2d.Point localP = p.minus(b.getTopLeft());
						dragStart = localP;

						hoverObject = viewAtCursor.processMouseHover(localP, e, context);
						if (hoverObject != null) {
							hoverView = viewAtCursor;
							viewAtCursor.processMouseClick(localP, e, context);
							e.consume();
						} else {
							if (viewAtCursor.processMouseClick(localP, e, context)) {
								hoverView = viewAtCursor;
								e.consume();
							}
						}
					}
				}

				// An unconsumed press places the caret. A caret in a word whose model forbids
				// editing its children is discarded, and the current caret, or else the first
				// word's first caret, is used instead.
				if (!e.isConsumed()) {
					CaretResult newCaretResult = rootPage.findCaret(p, context);
					Caret newCaret = newCaretResult != null ? newCaretResult.getCaret() : null;
					if (newCaret != null && !newCaret.getWord().getModel().areChildrenEditable())
						newCaret = null;

					if (newCaret == null) {
						if (caret != null)
							newCaret = caret;
						else {
							WordViewBase view = ViewElement.findFirstWord(rootPage);
							if (view != null)
								newCaret = view.firstCaret();
						}
					}
					// Double clicks on a non-empty word select the whole word: anchor and caret
					// first go to its start, then the caret is moved to its end.
					if (e.getClickCount() > 1 && newCaret != null && !newCaret.getWord().isEmpty()) {
						setCaret(newCaret.getWord().firstCaret());
						setAnchor(newCaret.getWord().firstCaret());
						newCaret = newCaret.getWord().lastCaret();
					} else if (e.isShiftDown()) {  // extend the selection
						if (anchor == null)
							setAnchor(caret);
					} else
						setAnchor(null);
					
					setCaret(newCaret);
				}
				// A small box inflated by 5 around the press point; the pointer must leave it
				// before mouseDragged treats the motion as a drag, unless the element asks to drag
				// at once.
				dragBounds = new Rectangle(p, new Size(0, 0)).inflate(new org.jallerex.utils.geom.geom2d.Point(5, 5));
			}
		}

		/**
		 * Elements inside a drawing are returned as found. Otherwise, while a drawing is selected,
		 * any point within that drawing's absolute bounds hits the drawing itself, so it stays
		 * clickable around its edges.
		 */
		private IViewElement findElementAtLocation(org.jallerex.utils.geom.geom2d.Point p, ActionContext context) {
			IViewElement element = rootPage.findElementAtLocation(p, context);
			if (ViewElement.getAncestorOfType(element, DrawingView.class) != null)
				return element;

			DrawingView drawing = getSelectedDrawing();
			if (drawing != null) {
				if (drawing.getAbsoluteBounds(true, context).contains(p))
					return drawing;
			}
			return element;
		}

		/**
		 * Converts component coordinates to document coordinates. With scale 1 the left inset is
		 * 2, so a press at (30, 40) with zero user offset becomes (28, 40).
		 */
		private org.jallerex.utils.geom.geom2d.Point getPoint(MouseEvent e) {
			Insets insets = getInsets();
			return new org.jallerex.utils.geom.geom2d.Point(e.getPoint()).minus(
				new org.jallerex.utils.geom.geom2d.Point(getUserOffset()).plus(insets.left, insets.top));
		}

		/**
		 * Picks the target in order: first selected element, element under the pointer, then the
		 * caret's word; the target may veto the menu through vetoPopupMenu.
		 */
		private void popupMenu(MouseEvent e) {
			DrawContext context = createDrawContext();
			IViewElement view = !selectedElements.isEmpty() ? selectedElements.iterator().next() :
				rootPage != null ? rootPage.findElementAtLocation(getPoint(e), context) : null;
			if (view == null && caret != null)
				view = caret.getWord();
			if (view == null)
				return;

			if (view.vetoPopupMenu(context))
				return;

			JPopupMenu menu = createPopupMenu(view, e);
			menu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * Ends a drag: the owning element is measured again so its bounds are current before
		 * finishMouseDrag gets both local points. An Alt release with a caret opens the Select
		 * menu.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				popupMenu(e);
			else {
				synchronized (getTreeLock()) {
					dragBounds = null;
					dragging = false;
					if (hoverView != null) {
						DrawContext context = createDrawContext();
						hoverView.measure(context);
						hoverView.finishMouseDrag(dragStart, getPoint(e).minus(ViewElement.getAbsoluteBounds(hoverView).getTopLeft()), context, hoverObject);
						hoverView = null;
					}
					hoverObject = null;
					if (caret != null && e.isAltDown()) {
						displaySelectPopupMenu();
					}
				}
			}
		}

		/**
		 * Offers one item per ancestor of the caret's word, up to the root; choosing an item
		 * selects from the first word to the end of the last word of that ancestor. The menu
		 * appears just below the caret.
		 */
		private void displaySelectPopupMenu() {
			JPopupMenu menu = new JPopupMenu();
			menu.add(new MenuTitle("Select"));
			menu.add(new JSeparator());

			for (IViewElement view = caret.getWord(); view != null; view = view.getParent()) {
				final IViewElement fView = view;
				menu.add(new JMenuItem(new AbstractAction(view.getModel().humanReadableName()) {
					public void actionPerformed(ActionEvent e) {
						WordViewBase start, end;
						if (fView instanceof WordView)
							start = end = (WordView)fView;
						else {
							start = ViewElement.findFirstWord(fView);
							end = ViewElement.findLastWord(fView);
						}
						setAnchor(new Caret(start, 0));
						setCaret(new Caret(end, end.getText().length()));
					}
				}));
			}
			java.awt.Rectangle rect = getCaretRect().toAwtCeil();
			menu.show(RichView.this, rect.x, rect.y + rect.height);
		}

		/**
		 * A drag starts once it is in progress, when the owning element asks for it at once, or
		 * when the pointer leaves the dead zone. The owning element then gets processMouseDrag
		 * with Alt and Ctrl states; without one, the text range is extended from the caret at
		 * press time.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			synchronized (getTreeLock()) {
				org.jallerex.utils.geom.geom2d.Point p = getPoint(e);
				if (dragging ||
						(hoverView != null && hoverView.dragImmediately(e)) ||
						(dragBounds != null && !dragBounds.contains(p))) {
					dragging = true;

					if (hoverView != null) {
						Rectangle b = ViewElement.getAbsoluteBounds(hoverView);
						if (b != null)
							hoverView.processMouseDrag(dragStart, p.minus(b.getTopLeft()),
								createDrawContext(), hoverObject, e.isAltDown(), e.isControlDown());
					} else {
						if (anchor == null)
							setAnchor(caret);

						CaretResult newCaret = rootPage.findCaret(p, createDrawContext());
						if (newCaret != null)
							setCaret(newCaret.getCaret());
					}
				}
			}
		}

		/**
		 * On entering a new element it sends an exit to the previous one and refreshes the tooltip
		 * target. A hover handle sets the cursor, using its own cursor if it is a CursorProvider
		 * or a hand otherwise; empty space restores the normal cursor and clears the hovered link.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			synchronized (getTreeLock()) {
				org.jallerex.utils.geom.geom2d.Point p = getPoint(e);
				ActionContext context = createActionContext();
				if (rootPage == null || rootPage.getSize() == null) return;

				IViewElement viewAtCursor = findElementAtLocation(p, context);
				if (viewAtCursor != null && viewAtCursor != lastHoverView) {
					if (lastHoverView != null)
						lastHoverView.processMouseExited(context);
					setHoverElement(viewAtCursor);
					lastHoverView = viewAtCursor;
				}
				if (viewAtCursor != null) {
					Rectangle b = ViewElement.getAbsoluteBounds(viewAtCursor);
					Object hover;
					if (b != null && (hover = viewAtCursor.processMouseHover(p.minus(b.getTopLeft()), e, context)) != null)
						setCursor(hover instanceof CursorProvider ? ((CursorProvider)hover).getCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					else
						setCursor(Cursor.getDefaultCursor());
				} else {
					setCursor(getNormalCursor());
					setHoverLink(null);
				}
			}
		}

		/**
		 * Debounces zoom: each Ctrl+wheel notch restarts this one-shot timer, and only when it
		 * fires is the accumulated factor applied to the real scale and the preview images
		 * dropped.
		 */
		private Timer scaleTimer = new Timer(400, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleImage = null;
				setScale(scale * scheduledScale);
				scheduledScale = null;
				referenceImage = null;
				scaleTimer.stop();
			}
		});
		/**
		 * Null means no zoom gesture is in progress; the first notch snapshots the visible area
		 * into referenceImage for cheap previews.
		 */
		private Float scheduledScale = null;
		private BufferedImage referenceImage;

		/**
		 * Ctrl+wheel zooms by 1.1 per notch. Two notches up give 1.1 × 1.1 = 1.21, so when the
		 * timer fires scale 1.0 becomes 1.21. Other wheel events are forwarded to the enclosing
		 * scroll pane by hand.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (e.getScrollAmount() == 0) return;

			if (e.isControlDown() && e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				float increment = 1.1f;

				scaleTimer.setRepeats(false);
				scaleTimer.restart();
				JScrollPane pane;
				if (getParent() instanceof JViewport)
					pane = (JScrollPane)getParent().getParent();
				else
					pane = null;

				TimeMeasurer m = new TimeMeasurer();
				// The snapshot is as large as the scroll pane; translating by the component's own
				// x and y, which are negative when scrolled, puts the visible part of the document
				// at the image origin.
				if (scheduledScale == null) {
					scheduledScale = 1.0f;
					if (pane != null) {
						referenceImage = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = referenceImage.createGraphics();
						g.setClip(0, 0, pane.getWidth(), pane.getHeight());
						g.translate(getX(), getY());
						paint(g);
					}
				}

				if (e.getWheelRotation() < 0)
					scheduledScale *= increment;
				else
					scheduledScale /= increment;

				// Zooming in crops a region of pane size divided by the factor around the mouse
				// and enlarges it; zooming out shrinks the whole snapshot. With an 800×600 pane,
				// factor 1.21 and the mouse at x=400, the crop is 661×496 starting at
				// x=round(139×0.5)=70. The y start is capped so the crop stays inside the image.
				if (pane != null) {
					if (scheduledScale > 1) {
						int swidth = MathUtils.round(pane.getWidth() / scheduledScale);
						int sheight = MathUtils.round(pane.getHeight() / scheduledScale);
						float xpos = (float)e.getX() / pane.getWidth();
						float ypos = (float)e.getY() / pane.getHeight();

						scaleImage = BitmapUtils.fastZoom(referenceImage, 
								Math.round((pane.getWidth() - swidth) * xpos),
								Math.min(Math.round((pane.getHeight() - sheight) * ypos), referenceImage.getHeight() - sheight),
								swidth,
								sheight);
					} else
						scaleImage =
							BitmapUtils.fastReplicateScale(referenceImage,
						        Math.round(scheduledScale * referenceImage.getWidth()),
						        Math.round(scheduledScale * referenceImage.getHeight()));
				}
				repaint();
				// The delay only grows, to twice the time m reports for this handler, so slow
				// preview painting cannot make the timer fire halfway through a gesture.
				if (scaleTimer.getInitialDelay() < m.relativeTimeMs() * 2)
					scaleTimer.setInitialDelay(m.relativeTimeMs() * 2);

				e.consume();

			} else if (getParent() != null && getParent().getParent() instanceof JScrollPane) { // pass event to parent
				JScrollPane scrollpane = (JScrollPane)getParent().getParent();
				JScrollBar toScroll =scrollpane.getVerticalScrollBar();
				int direction = 0;
				if ((toScroll == null || !toScroll.isVisible()) && ((toScroll = scrollpane.getHorizontalScrollBar()) == null || !toScroll.isVisible()))
					return;

				direction = e.getWheelRotation() < 0? -1: 1;
				if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					scrollByUnits(toScroll,direction,e.getScrollAmount());
				}
				else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
					scrollByBlock(toScroll,direction);
				}
			}
		}

    	/**
    	 * Moves exactly one block per event, whatever the wheel's scroll amount.
    	 */
    	void scrollByBlock(JScrollBar scrollbar, int direction) {

    	    int oldValue = scrollbar.getValue();
    	    int blockIncrement = scrollbar.getBlockIncrement(direction);
    	    int delta = blockIncrement*((direction>0)?+1:-1);
    	    scrollbar.setValue(oldValue + delta);
    	}

    	/**
    	 * Moves the scroll amount times the bar's unit increment; inside a JScrollPane that
    	 * increment comes from getScrollableUnitIncrement, so 3 units on a 600-high view move 3 ×
    	 * 60 = 180. Integer wrap-around is clamped to the bar's limits.
    	 */
    	void scrollByUnits(JScrollBar scrollbar, int direction, int units) {
    	    int delta = units;

    	    if (direction > 0) {
    	        delta *= scrollbar.getUnitIncrement(direction);
    	    }
    	    else {
    	        delta *= -scrollbar.getUnitIncrement(direction);
    	    }

    	    int oldValue = scrollbar.getValue();
    	    int newValue = oldValue + delta;

    	    // Check for overflow.
    	    if (delta > 0 && newValue < oldValue) {
    	        newValue = scrollbar.getMaximum();
    	    }

    	    else if (delta < 0 && newValue > oldValue) {
    	        newValue = scrollbar.getMinimum();
    	    }

    	    scrollbar.setValue(newValue);
    	}
	}

	public IViewStyleElement getTooltipElement() {
		return tooltipElement;
	}

	/**
	 * Runs in this order: F2 dictionary; rejection of consumed or dead keys; Ctrl+Y and Ctrl+Z
	 * redo and undo; an early return when there is neither caret nor selected element; F12 context
	 * menu; global commands; and finally the stroke sent to the active views.
	 */
	protected void processKeyPressed(KeyEvent e) {
		synchronized (getTreeLock()) {
			if (e.getKeyCode() == KeyEvent.VK_F2 && translateToLocale != null && tooltipElement != null) { // F2 shows the dictionary
				DictionaryModellesDialog dict = DictionaryModellesDialog.showWindow(this);
				Set<IDictionaryEntry> set = tooltipElement instanceof WordViewBase ? getTranslations(tooltipElement) : Collections.<IDictionaryEntry>emptySet();
				dict.setDictionary(new DictionarySpec(tooltipElement.getModel().getLocale(), translateToLocale));
				if (!set.isEmpty())
					dict.setWord(set.iterator().next().getKey());
			}

			// Bare Ctrl, Shift and Alt presses skip the consumed and dead-key check, so they still
			// reach the stroke handling.
			if (e.getKeyCode() != KeyEvent.VK_CONTROL && e.getKeyCode() != KeyEvent.VK_SHIFT && e.getKeyCode() != KeyEvent.VK_ALT) {
				if (e.isConsumed() || isDeadChar(e))
					return;
			}

			if (e.isControlDown() && !e.isAltDown())
				switch (e.getKeyCode()) {
					case KeyEvent.VK_Y:
						getDocument().redo();
						e.consume();
						break;
	
					case KeyEvent.VK_Z:
						getDocument().undo();
						e.consume();
						break;
	
					default: break;
				}

			if (caret == null && selectedElements.isEmpty())
				return;

			if (e.getKeyCode() == KeyEvent.VK_F12 && e.getModifiers() == 0) {  // Emulate right click action
				e.consume();
	
				IViewElement view = getActiveElement();
				if (view == null) return;
	
				JPopupMenu menu = createPopupMenu(view, null);
				java.awt.Rectangle rect = (caret != null ? getCaretRect() : ViewElement.getAbsoluteBounds(view)).toAwtCeil();
				menu.show(RichView.this, rect.x, rect.y + rect.height);
			}

			// Key events with no matching stroke yield null and change nothing beyond the checks
			// above.
			KeyStroke stroke = createKeyStroke(e);
			// Keys go to the caret's word when there is a caret, otherwise to every selected
			// element.
			IViewElement[] views;
			if (caret != null)
				views = new IViewElement[] {caret.getWord()};
			else
				views = getSelectedElements();

			if (stroke != null) {
				ActionContext context = createActionContext();
				// One-element array used as an out-parameter: processGlobalCommand seeds it with
				// the current caret and may replace it before the views edit.
				Selection[] newSelection = new Selection[1];

				if (processGlobalCommand(stroke, caret, context, newSelection, views)) {
					e.consume();
					return;
				}

				if (!isEditable()) return;
				if (caret == null && views.length == 0)
					return;

				// The caret is hidden before the edit so no copy is left at its old place; the
				// blink timer or the following setCaret shows it again.
				if (caretVisible) {
					caretVisible = false;
					repaintCaretArea();
				}

				if (stroke != null) {
					// A single view returns the new selection. With several views only the first
					// is edited when it is inline, block elements all get the stroke, and the
					// selection result is dropped so the caret does not move.
					if (views.length == 1)
						newSelection[0] = views[0].processKeyStroke(newSelection[0].getCaret(), stroke, context);
					else {
						if (views[0] instanceof IInlineViewElement) {
							views[0].processKeyStroke(newSelection[0].getCaret(), stroke, context);
						} else {
							for (int i = 0; i < views.length; i++)
								views[i].processKeyStroke(newSelection[0].getCaret(), stroke, context);
						}
						newSelection[0] = null;
					}
				}

				// Shift plus a cursor-movement stroke extends the range from the current caret;
				// any other stroke drops the anchor.
				boolean moveSelection = e.isShiftDown() && stroke != null && stroke.isCursorMovement();
	
				if (!moveSelection && anchor != null)
					setAnchor(null);
				else if (moveSelection && anchor == null)
					setAnchor(caret);
	
				// When extending, only the caret moves so the anchor stays; otherwise setSelection
				// replaces the anchor too.
				if (newSelection[0] != null && newSelection[0].getCaret() != null) {
					if (moveSelection)
						setCaret(newSelection[0].getCaret());
					else
						setSelection (newSelection[0]);
					e.consume();
				}
			}
		}
	}

	/**
	 * Inline targets pass through the popup customizer; block targets get the plain
	 * RichViewPopupMenu.
	 */
	public JPopupMenu createPopupMenu(IViewElement element, MouseEvent event) {
		RichViewPopupMenu menu = new RichViewPopupMenu(this, element, event);
		if (element instanceof IInlineViewElement)
			customizePopupMenu(menu, (IInlineViewElement)element);
		return menu;
	}

	/**
	 * Relies on the dead-key codes forming one contiguous range in KeyEvent, from grave to
	 * semivoiced sound.
	 */
	private boolean isDeadChar(KeyEvent key) {
		return key.getKeyCode() >= KeyEvent.VK_DEAD_GRAVE && key.getKeyCode() <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND;
	}

	/**
	 * Subclasses can override this to map keys to strokes differently.
	 */
	protected KeyStroke createKeyStroke(KeyEvent e) {
		return org.jallerex.richDoc.control.KeyStroke.create(e);
	}

	public void copySelection(boolean changeIds) {
		createSelectionController(createActionContext()).copySelection(changeIds);
	}

	/**
	 * Returns true when the stroke is fully handled here. With a range selected, typing, deleting,
	 * cut and paste first delete the range; typing and paste then return false so
	 * processKeyPressed inserts at the caret left behind, and views[0] is pointed at that caret's
	 * word. Selecting "abc" and typing "x" deletes "abc", then inserts "x".
	 */
	private  boolean processGlobalCommand(KeyStroke stroke, Caret caret, ActionContext context, Selection[] newSelection, IViewElement[] views) {
		ActionControllerBase controller = createSelectionController(context);
		newSelection[0] = new Selection(caret);

		if (hasSelection() && (stroke.getType() == KeyStrokeType.CHAR_TYPED || stroke.getType() == KeyStrokeType.DELETE_AFTER ||
				stroke.getType() == KeyStrokeType.DELETE_BEFORE || stroke.getType() == KeyStrokeType.CUT || stroke.getType() == KeyStrokeType.PASTE)) {
			if (stroke.getType() == KeyStrokeType.CUT)
				controller.copySelection(true);

			newSelection[0] = new Selection(selectionProcessor.deleteSelection(context));
			setSelection(newSelection[0]);
			views[0] = newSelection[0].getCaret().getWord();

			if (stroke.getType() != KeyStrokeType.CHAR_TYPED && stroke.getType() != KeyStrokeType.PASTE)
				return true;
		} else if (stroke.getType() == KeyStrokeType.DOCUMENT_BEGINNING || stroke.getType() == KeyStrokeType.DOCUMENT_END) {
			newSelection[0] = new Selection(stroke.getType() == KeyStrokeType.DOCUMENT_BEGINNING ?
				rootPage.findFirstWord().firstCaret() : rootPage.findLastWord().lastCaret());
			setSelection(newSelection[0]);
			return true;
		}

		if (stroke.getType() == KeyStrokeType.COPY) {
			controller.copySelection(true);
			return true;
		}
		
		// Puts the anchor at the document's end and the caret at its start, so the view stays at
		// the top; RichField does not set the root page as selection root here.
		if (stroke.getType() == KeyStrokeType.SELECT_ALL) {
			setAnchor(rootPage.findLastWord().lastCaret());
			setCaret(rootPage.findFirstWord().firstCaret());
			if (!(this instanceof RichField))
				selectionProcessor.setSelectionRoot(rootPage);
			return true;
		}

		// When the controller cannot paste, the stroke continues to the views, which may handle
		// the paste themselves.
		if (stroke.getType() == KeyStrokeType.PASTE && isEditable()) {
			if (pasteSelection(controller))
				return true;
		}

		return false;
	}

	/**
	 * Hook for subclasses to supply their own copy and paste controller.
	 */
	protected ActionControllerBase createSelectionController(ActionContext context) {
		return new ActionControllerBase(context);
	}

	protected boolean pasteSelection(ActionControllerBase controller) {
		return controller.pasteSelection();
	}

	private void saveNavigatorPos() {
		OptionsCache.put(getClass(), "navigatorPos", OptionsCache.toString(navigator.getLocation()));
		OptionsCache.put(getClass(), "navigatorSize", OptionsCache.toString(navigator.getSize()));
	}

	/**
	 * Defined by the selection processor having a selection root, not by an anchor being set.
	 */
	public boolean hasSelection() {
		return selectionProcessor.selectionRoot != null;
	}

	/**
	 * An inline root is replaced by its parent so the clone keeps the enclosing block's structure;
	 * the clone is limited to the ordered selection boundary and given unique ids. Returns an
	 * empty string when nothing is selected.
	 */
	public String getSelectionAsText() {
		IViewElement selRoot = selectionProcessor.selectionRoot;
		if (selRoot instanceof IInlineViewElement)
			selRoot = selRoot.getParent();

		if (selRoot == null)
			return "";

		CloneContext context = new CloneContext(selRoot.getModel());
		context.setUniqueId(true);
		context.setSelectionBoundary(getSelectionBoundary());
		IContentElement copy = context.cloneObject(selRoot.getModel());
		StringBuilder buffer = new StringBuilder();
		copy.copySelectionAsText(buffer, 80);
		return buffer.toString();
	}

	/**
	 * Orders the two ends by document position whatever the drag direction; returns null unless
	 * both caret and anchor exist.
	 */
	public Caret[] getSelectionBoundary() {
		if (caret != null && anchor != null) {
			Caret start, end;
			if (SelectionProcessor.before(caret, anchor)) {
				start = caret;
				end = anchor;
			} else {
				start = anchor;
				end = caret;
			}
			return new Caret[]{start, end};
		} else
			return null;
	}

	public Caret getCaret() {
		return caret;
	}

	public Caret getAnchor() {
		return anchor;
	}

	/**
	 * The anchor is set first because setCaret recalculates the range only when an anchor is
	 * present.
	 */
	public void setSelection(Caret newCaret, Caret newAnchor) {
		setAnchor(newAnchor);
		setCaret(newCaret, false);
	}

	public void setSelection(Selection selection) {
		setAnchor(selection.getAnchor());
		setCaret(selection.getCaret(), false);
	}

	/**
	 * Views without words become the selection root directly; otherwise the range runs from the
	 * first word's start to the last word's end, with the caret at the end.
	 */
	public void setSelection(IViewElement view) {
		WordViewBase first = ViewElement.findFirstWord(view);
		if (first == null) {
			selectionProcessor.setSelectionRoot(view);
			return;
		}
		WordViewBase last = ViewElement.findLastWord(view);
		setSelection (last.lastCaret(), first.firstCaret());
	}

	public void setCaret(Caret newCaret) {
		setCaret(newCaret, false);
	}

	/**
	 * Clears the caret without centering and without requesting focus.
	 */
	public void resetCaret() {
		setCaret((Caret)null, false, false);
	}

	/**
	 * Clears caret and anchor without repainting or telling listeners, and only when a caret
	 * exists.
	 */
	public void resetCaretAndSelection() {
		if (caret != null) {
			caret = null;
			anchor = null;
			selectionProcessor.invalidateSelection();
		}
	}

	public void resetSelection() {
		anchor = null;
		selectionProcessor.invalidateSelection();
	}

	public void setCaret(IViewElement view) {
		setCaret(view, true);
	}

	/**
	 * Places the caret at the start of the first word inside the view; views without words leave
	 * the caret unchanged.
	 */
	public void setCaret(IViewElement view, boolean focus) {
		WordViewBase word = ViewElement.findFirstWord(view);
		if (word != null)
			setCaret(word.firstCaret(), false, focus);
	}

	public void setCaret(Caret newCaret, boolean center) {
		setCaret(newCaret, center, true);
	}

	/**
	 * For the same caret it only refreshes focus and any range. Clearing repaints the old caret
	 * area, then notifies listeners and the old word. Setting hides the blink, swaps the caret,
	 * restarts the blink so it shows at once, recalculates the range, scrolls, clears element
	 * selection, and tells the old word it is losing and the new word it is gaining the caret, the
	 * latter only when a Graphics can be obtained.
	 */
	public void setCaret(Caret newCaret, boolean center, boolean focus) {
		if (org.jallerex.utils.algorithms.DefaultComparator.equal(caret, newCaret)) {
			if (focus) {
				requestFocus();
				requestFocusInWindow();
			}
			if (anchor != null) {
				selectionProcessor.invalidateSelection();
				selectionProcessor.calculateSelection();
			}
			return;
		}

		DrawContext context = createDrawContext();
		Caret oldCaret = caret;
		if (newCaret == null) {
			if (anchor != null)
				selectionProcessor.invalidateSelection();

			synchronized (getTreeLock()) {
				if (caretVisible)
					repaintCaretArea();
			}

			caret = null;

			synchronized (getTreeLock()) {
				if (caretVisible)
					repaintCaretArea();
			}

			fireCaretMoved();
			oldCaret.getWord().losingCaret(caret, context);
		} else {

			synchronized (getTreeLock()) {
				if (caretVisible) {
					caretVisible = false;
					repaintCaretArea();
				}

				if (anchor != null)
					selectionProcessor.invalidateSelection();

				caret = newCaret;

				if (caretTimer.isRunning()) {
					caretTimer.restart();
					caretVisible = true;
					repaintCaretArea();
				}

				if (anchor != null)
					selectionProcessor.calculateSelection();

				scrollToCaret(center);

				if (caret != null) {
					setSelectedElements();
				}

				if (oldCaret != null)
					oldCaret.getWord().losingCaret(caret, context);

				if (isDisplaying())
					caret.getWord().gainingCaret(oldCaret, context);
			}
			fireCaretMoved();
			if (focus) {
				requestFocus();
				requestFocusInWindow();
			}
		}
	}

	/**
	 * With center set, the caret rectangle is stretched to the visible height and moved up by 10,
	 * so scrolling it into view leaves the caret near the top with a small margin.
	 */
	private void scrollToCaret(boolean center) {
		Rectangle r = getCaretRect();
		if (r != null) {
			if (center)
				r = new Rectangle(r.getLeft(), r.getTop(), r.getRight(), getVisibleRect().height).offset(new Vector(0, -10));

			java.awt.Rectangle caretRect = r.toAwtCeil();
			scrollRectInAwt(caretRect);
		}
	}

	private void fireNewDocument(Document oldDocument) {
		for (INewDocumentListener listener: newDocumentListeners)
			listener.documentLoaded(oldDocument, document);
	}

	/**
	 * Caret listeners run before active-element listeners, because caret changes also change the
	 * active element.
	 */
	private void fireCaretMoved() {
		for (ICaretChangeListener listener : caretListeners)
			listener.caretMoved (caret);
		fireActiveElementsChanged();
	}

	public void fireActiveElementsChanged() {
		for (IActiveElementsChangeListener listener: activeElementsChangeListeners)
			listener.activeElementsChanged();
	}

	/**
	 * The old range is invalidated before the anchor changes, so the selection processor never
	 * keeps a range computed with the old anchor.
	 */
	public void setAnchor(Caret anchor) {
		selectionProcessor.invalidateSelection();
		this.anchor = anchor;
	}

	/**
	 * caretVisible is the blink phase; paintView draws the caret only while it is true.
	 */
	private Timer caretTimer;
	private boolean caretVisible;

	/**
	 * Overridable tick so subclasses can change or suppress blinking.
	 */
	protected void caretTimerTick() { toggleCaret(); }

	private void hideCaret() {
		synchronized (getTreeLock()) {
			if (caretTimer.isRunning())
				caretTimer.stop();
			if (caretVisible) {
				caretVisible = false;
				repaintCaretArea();
			}
		}
  	}

  	private void showCaret() {
  		synchronized (getTreeLock()) {
			if (!caretTimer.isRunning())
				caretTimer.start();
			if (!caretVisible) {
				caretVisible = true;
				repaintCaretArea();
			}
		}
  	}

  	/**
  	 * Skips the repaint while not on screen but still flips the phase.
  	 */
  	private void toggleCaret() {
  		synchronized (getTreeLock()) {
			caretVisible = !caretVisible;
			if (isShowing())
				repaintCaretArea();
		}
	}

	/**
	 * Read-only views draw nothing and only report the rectangle. The caret is one line from the
	 * bottom-left to the top-right of its bounds, vertical for zero-width bounds and slanted
	 * otherwise, shifted by the insets because the context is already translated by the user
	 * offset.
	 */
	private Rectangle drawCaret(DrawContext context) {
		if (!editable) return getCaretRect();

    	if (context.getGraphics() == null)
    		return null;

		if (caret == null || caret.getWord() == null) return null;
		Rectangle bounds = caret.getWord().getCaretBounds(context, caret);
		if (bounds == null) return null;

		Insets insets = getInsets();
		bounds = bounds.move(new org.jallerex.utils.geom.geom2d.Point(insets.left, insets.top));

		context.getGraphics().setColor((getForeground()));
		context.getGraphics().drawLine(MathUtils.round(bounds.getLeft()), MathUtils.round(bounds.getBottom()),
			MathUtils.round(bounds.getRight()), MathUtils.round(bounds.getTop()));
		return bounds;
	}

	/**
	 * The area is grown by 1 to cover antialiasing spill and moved into component coordinates; the
	 * rectangle is returned even when nothing is repainted.
	 */
	private Rectangle repaintCaretArea() {
		Rectangle rect = getCaretRect();
		if (editable && rect != null) {
			Insets insets = getInsets();
			repaint(rect.inflate(1, 1).move(
				new org.jallerex.utils.geom.geom2d.Point(getUserOffset()).plus(insets.left, insets.top)).toAwtCeil());
		}

		return rect;
	}

	/**
	 * Returns document coordinates, without insets or user offset.
	 */
	public Rectangle getCaretRect() {
		if (caret == null)
			return null;

		Rectangle bounds = caret.getWord().getCaretBounds(createDrawContext(), caret);
		return bounds;
	}

	/**
	 * Falls back to a compatible off-screen Graphics while the component is not displayable, so
	 * measuring works before it is shown.
	 */
	private Graphics2D _getGraphics() {
		Graphics2D graphics = (Graphics2D)getGraphics();
		if (graphics == null) graphics = MySwingUtils.createCompatibleGraphics();
		
		return graphics;
	}

	private Integer formatWidth;

	public void setFormatWidth(Integer formatWidth) {
		this.formatWidth = formatWidth;
	}

	/**
	 * An explicit format width wins; otherwise the parent's width minus the insets, or 500 when
	 * there is no parent.
	 */
	protected int formatWidth() {
		if (formatWidth != null) return formatWidth;

		if (getParent() != null)
			return getParent().getWidth() - getInsets().left - getInsets().right;
		else
			return 500;
	}

	/**
	 * Adds the horizontal clearance, scaled with the zoom, on both sides: at scale 1.5 the
	 * clearance 2 becomes 3 extra on the left and on the right.
	 */
	@Override
	public Insets getInsets() {
		Insets insets = super.getInsets();
		int clearance = MathUtils.round(scale * getHorizontalClearance());
		insets = new Insets(insets.top, insets.left + clearance, insets.bottom, insets.right + clearance);
		return insets;
	}

	/**
	 * Unscaled side margin in document units; subclasses may widen it.
	 */
	protected double getHorizontalClearance() {
		return 2;
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
	}

	/**
	 * Returns 1×1 without a document. A measured root page's cached size is reused; otherwise the
	 * page is measured at the inner viewport width, or at the preferred width when that width is
	 * negative. Insets are added in both cases.
	 */
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		if (rootPage == null) return new Dimension(1, 1);

		if (rootPage.getSize() != null)
			return rootPage.getSize().plus(insets.left + insets.right, insets.top + insets.bottom).toAwtRound();

		int viewportWidth = getInnerViewportWidth();
		int innerWidth = viewportWidth < 0 ? getPreferredWidth() : viewportWidth;
		Size size = rootPage.measure(innerWidth, createDrawContext())
				.plus(insets.left + insets.right, insets.top + insets.bottom);

		return MySwingUtils.getUpperSize(size);
	}

	protected int getPreferredWidth() {
		return preferredWidth != null ? preferredWidth : formatWidth();
	}

	public void setPreferredWidth(Integer preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	protected Integer preferredWidth;

	/** Measures the root page at the measure width without going through getPreferredSize(). */
	public Dimension measure() {
		if (rootPage == null) return new Dimension(1, 1);
			
		return measure(getMeasureWidth(), _getGraphics());
	}
	
	/**
	 * An explicit preferred width wins over the viewport; the viewport value may be small or
	 * negative before layout.
	 */
	protected int getMeasureWidth() {
		if (preferredWidth != null)
			return preferredWidth;
		else
			return getInnerViewportWidth();
	}

	public Dimension measure(double formatWidth, Graphics2D g) {
		return MySwingUtils.getUpperSize(rootPage.measure(formatWidth, createDrawContext(g)));
	}

	public void invalidateLayout() {
		if (rootPage != null)
			rootPage.invalidateLayout();
	}

	/**
	 * Measures at a width of 1,000,000 so nothing wraps, giving the size of the content laid out
	 * on a single line.
	 */
	Dimension measureLine() {
		return MySwingUtils.getUpperSize(rootPage.measure(1000000, createDrawContext()));
	}

	/**
	 * Returns an approximation if the component is actually showing at all on the display
	 */
	private boolean isDisplaying() {
		Graphics g = getGraphics();
		if (g == null) return false;

		g.dispose();
		return true;
	}

	DrawContext createDrawContext() {
		Graphics2D g = _getGraphics();
		return createDrawContext(g != null ? g : MySwingUtils.createCompatibleGraphics());
	}

	private void configureGraphics(Graphics2D g) {
		if (isAntialiasing()) {
			MySwingUtils.setTextAntialiasing(g, true);
			MySwingUtils.setAntialiasing(g, true);
		}
	}

	protected DrawContext createDrawContext(Graphics2D g) {
		return createDrawContext(g, g.getClipBounds());
	}

	/**
	 * Antialiasing hints are applied to g before use. The context captures the caret, anchor and
	 * focus state at creation, and lazy bitmap rendering is allowed for every view except
	 * RichField.
	 */
	private DrawContext createDrawContext(Graphics2D g, java.awt.Rectangle clipBounds) {
		configureGraphics(g);
		DrawContext context = new DrawContext(g, clipBounds != null ? new Rectangle(clipBounds) : null, this, caret, anchor, hasFocus(), false);
		context.setAllowLazyBitmapRendering(!(this instanceof RichField));
		return context;
	}

	public ActionContext createActionContext() {
		return createActionContext(false);
	}

	/**
	 * contextIndependent gives the action context no view reference, for actions that must not
	 * depend on this component.
	 */
	public ActionContext createActionContext(boolean contextIndependent) {
		Graphics2D g = _getGraphics();
		if (isAntialiasing()) {
			MySwingUtils.setTextAntialiasing(g, true);
			MySwingUtils.setAntialiasing(g, true);
		}
		return new ActionContext(g, contextIndependent ? null : this);
	}

	public void load(Reader reader, IHyperlinkTarget[] externalObjects) {
		setDocument(Document.load(new DocumentBuildContext(reader, externalObjects)));
	}

	public void setText(String text) {
		setDocument(Document.createText(text));
	}

	/**
	 * The reader decodes UTF-8 and is closed even when loading throws.
	 */
	public void load(File file) throws IOException {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new SignatureSkipStream(new FileInputStream(file)), StringUtils.UTF8);
			load(reader, null);
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Swaps documents under the tree lock: it resets styles, detaches the old document, builds a
	 * new view tree, places the caret at the first word without focusing, schedules scroll-to-top,
	 * revalidation and repaint, notifies listeners, and starts spell checking and undo management
	 * for editable views.
	 */
	public void setDocument(final Document document) {
		synchronized (getTreeLock()) {
			if (chain != chainBase) // clear temporal reference to style document stored at a document
				setStyles(chainBase);

			// The change listener must leave the old document before the field changes, or its
			// edits would still reach the new view tree.
			destroyDocument();
			if (mouseListener != null)
				mouseListener.reset();
			Document oldDocument = this.document;
			this.document = document;

			// A document carrying its own view style file forces the style caches to be rebuilt,
			// so getChain can put that file first.
			if (document != null && document.getLocalViewStyleFile() != null)
				setStyles(chainBase);

			if (navigator != null)
				navigator.setDocument(document);

			if (document != null) {
				document.addChangeListener(documentChangeListener);
				// The view tree must exist before the caret can be placed in it.
				initializeRootPage();

				if (isEditable()) {
					WordViewBase word = ViewElement.findFirstWord(rootPage);
					setAnchor(null);
					if (word == null)
						resetCaret();
					else
						setCaret(word.firstCaret(), false, false);
				}
			} else {
				resetCaret();
				rootPage = null;
			}

			updateBackground();
			// Runs on the event thread so the scroll and relayout use the new root page's size.
			MySwingUtils.invokeInAwt (new Runnable() { public void run() {
				scrollRectToVisible(new java.awt.Rectangle(0, 0, 1, 1));
				revalidate();
				repaint();
			}});

			fireNewDocument(oldDocument);

			if (document != null && isEditable())
				spellCheck();

			if (isEditable() && document != null)
				document.createUmanager(this);
		}
		// Runs outside the lock; the timer starts only if the new document has animations and
		// animation is enabled.
		updateAnimationTimer();
	}

	/**
	 * Ticks every 30 ms. While off screen, and not in renderer mode, it counts idle ticks and
	 * stops after 101, about 3 seconds; paintComponent starts it again.
	 */
	private Timer animationTimer = new Timer(30, new ActionListener() {
		private int idle;
		public void actionPerformed(ActionEvent e) {
			if (!rendererMode && !isShowing()) {
				if (idle > 100)
					animationTimer.stop();
				else
					idle++;
			} else {
				idle = 0;
				processAnimation();
			}
		}
	});
	/**
	 * When true, animation continues while not showing, for views painted by other components
	 * rather than shown directly.
	 */
	private boolean rendererMode;

	public void setRendererMode(boolean rendererMode) {
		this.rendererMode = rendererMode;
	}

	public static interface AnimationListener {
		public void animationUpdated(Animation animation, int time);
	}

	private ArrayList<AnimationListener> animationListeners = new ArrayList<AnimationListener>();

	public void addAnimationListener(AnimationListener l) {
		animationListeners.add(l);
	}

	public void removeAnimationListener(AnimationListener l) {
		animationListeners.remove(l);
	}

	private void fireAnimationUpdated(Animation a, int time) {
		for (AnimationListener l: animationListeners)
			l.animationUpdated(a, time);
	}

	/**
	 * Advances every animation of the document, tells listeners the time each reports, and
	 * invalidates the view of its drawing so the next paint shows the new frame.
	 */
	public void processAnimation() {
		for (Animation a: document.getAnimations()) {
			int time = a.update();
			fireAnimationUpdated(a, time);
			invalidateElement(locateView(a.getDrawing()));
		}
	}

	private boolean animationEnabled;

	public boolean isAnimationEnabled() {
		return animationEnabled;
	}

	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
		updateAnimationTimer();
	}

	private void updateAnimationTimer() {
		if (isAnimationPossible())
			animationTimer.start();
		else
			animationTimer.stop();
	}

	/**
	 * Requires a document with animations, animation enabled and a visible component.
	 */
	private boolean isAnimationPossible() {
		return document != null && !document.getAnimations().isEmpty() &&
			animationEnabled && isVisible();
	}

	/**
	 * Stops ticking once detached; addNotify below restarts it when reattached.
	 */
	@Override
    public void removeNotify() {
		super.removeNotify();
		animationTimer.stop();
    }

	@Override
    public void addNotify() {
	    super.addNotify();
	    updateAnimationTimer();
    }

	public void spellCheck() {
		if (document != null)
			spellCheck(document.getRootSection());
	}

	/**
	 * Checked before each element, so a running check stops at the next element once this is set.
	 */
	private boolean spellStopRequest = false;
	private LowPriorityThread spellThread;

	/**
	 * Waits on the tree-lock monitor until the spell thread's finally block calls notifyAll; wait
	 * releases the lock so that thread can enter. Returns at once when no thread is running.
	 */
	private void stopSpelling() {
		synchronized (getTreeLock()) {
			if (spellThread == null) return;

			spellStopRequest = true;
			try {
				getTreeLock().wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Walks the content tree on a low-priority thread, yielding after each word, then repaints so
	 * spelling marks appear; the thread clears spellThread and wakes waiters when it ends, even on
	 * failure.
	 */
	public void spellCheck(ICompoundContentElement view) {
		synchronized (getTreeLock()) {
			spellThread = new LowPriorityThread("Spell Checker") {
				public void run() {
					try {
						spellCheck(view);
						repaint();
					} finally {
						synchronized (getTreeLock()) {
							spellThread = null;
							getTreeLock().notifyAll();
						}
					}
				}

				private void spellCheck(IContentElement element) {
					if (spellStopRequest) return;

					if (element instanceof Word) {
						((Word)element).spellCheck();
						Thread.yield();
					}
					else if (element instanceof ICompoundContentElement)
						for (IContentElement e: CollectionUtils.createList((ICompoundContentElement<?>)element))
							spellCheck(e);
				}
			};
			spellThread.start();
		}
	}

	/**
	 * The root page's backColor style becomes the component background.
	 */
	private void updateBackground() {
		if (rootPage != null)
			setBackground((Color)rootPage.getStyleValue("backColor", createActionContext()));
	}

	@Override
    public void revalidate() {
	    super.revalidate();
	}

	/**
	 * Mirrors every model change onto the view tree under the tree lock; events for elements
	 * without a view are ignored except where noted.
	 */
	IDocumentChangeListener documentChangeListener = new DocumentChangeAdapter() {
		// Drops the caret when its word's model is no longer inside a Document, and removes
		// selected elements whose models have been detached.
		protected void updateSelection() {
			if (caret != null && caret.getWord().getModel().getAncestorOfType(Document.class) == null)
				resetCaretAndSelection();
			if (selectedElements != null) {
				Iterator<IViewElement> it = selectedElements.iterator();
				while (it.hasNext()) {
					IViewElement e = it.next();
					if (ContentElement.getDocument(e.getModel()) == null)
						it.remove();
				}
			}
		}

		@Override
		public void contentChanged(IContentElement element) {
			synchronized (getTreeLock()) {
				IViewElement view = locateView(element);
				if (view != null)
					view.invalidateContent(createDrawContext(), false);
				updateSelection();
			}
		}
		// Content elements are found in the view tree; other style elements such as links are
		// found by style lookup.
		@Override
		public void styleChanged(IStyleElement element) {
			synchronized (getTreeLock()) {
				if (element instanceof IContentElement) {
					IViewElement view = locateView((IContentElement)element);
					if (view != null)
						view.updateStyle(getStyles(StyleCategory.DISPLAY), createDrawContext());
				} else {
					IViewStyleElement view = locateStyleView(element);
					if (view != null)
						view.updateStyle(getStyles(StyleCategory.DISPLAY), createDrawContext());
				}
			}
		}
		@Override
		public void customStyleChanged(IStyleElement element) {
			synchronized (getTreeLock()) {
				styleChanged(element);
			}
		}
		// Reattaches the view to the style element of its new model parent, looked up from its
		// nearest compound style ancestor, then restyles it; lookup failures become
		// RuntimeExceptions.
		@Override
		public void styleParentChanged(IStyleElement element, IStyleElement oldParent) {
			synchronized (getTreeLock()) {
				IViewStyleElement view = locateStyleView(element);
				if (view != null) {
					ICompoundViewElement parentView = ViewStyleElement.getStyleAncestorOfType(view, ICompoundViewElement.class);
					try {
						view.setStyleParent(parentView.getViewStyleElement(view.getModel().getStyleParent(), getStyles(StyleCategory.DISPLAY)));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					view.updateStyle(getStyles(StyleCategory.DISPLAY), createDrawContext());
				}
			}
		}
		// Reattaches all redirected views first and restyles them afterwards, each once thanks to
		// the set, so every update sees the final parents.
		@Override
		public void styleParentsChanged(StyleParentRedirector redirector) {
			synchronized (getTreeLock()) {
				LinkedHashSet<IViewStyleElement> elements = new LinkedHashSet<IViewStyleElement>();
				DrawContext context = createDrawContext();
				for (StyleParentRedirector.Redirection r: redirector.getRedirections()) {
					IViewStyleElement view = locateStyleView(r.getElement());
					if (view != null) {
						ICompoundViewElement parentView = ViewStyleElement.getStyleAncestorOfType(view.getStyleParent(), ICompoundViewElement.class);
						try {
							view.setStyleParent(parentView.getViewStyleElement(view.getModel().getStyleParent(), getStyles(StyleCategory.DISPLAY)));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						elements.add(view);
					}
				}

				for (IViewStyleElement e: elements)
					e.updateStyle(getStyles(StyleCategory.DISPLAY), context);
			}
		}
		// The style cache is cleared because styles may select on the tag name, then the content
		// is rebuilt.
		@Override
		public void tagNameChanged(IContentElement element) {
			synchronized (getTreeLock()) {
				IViewElement view = locateView(element);
				if (view != null) {
					DrawContext context = createDrawContext();
					view.invalidateStyleCache(getStyles(StyleCategory.DISPLAY));
					view.invalidateContent(context, true);
				}
			}
		}

		// A null child is rejected; a view is created only when the parent already has one.
		@Override
		public void childAdded(ICompoundContentElement parent, int index, IContentElement child) {
			synchronized (getTreeLock()) {
				if (child == null) throw new IllegalArgumentException();
				ICompoundViewElement parentView = (ICompoundViewElement)locateView(parent);
				if (parentView != null) {
					try {
						createView(parentView, index, child);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					parentView.invalidateContent(createDrawContext(), false);
					updateSelection();
				}
			}
		}

		private void createView(ICompoundViewElement parentView, int index, IContentElement child) throws Exception {
			synchronized (getTreeLock()) {
				IViewElement childView = Document.createView(parentView,  child, getStyles(StyleCategory.DISPLAY));
				parentView.addChild(index, childView);
			}
		}

		// Removal failures are printed rather than thrown, and the selection is checked even when
		// the parent has no view.
		@Override
		public void childRemoved(ICompoundContentElement parent, int index, IContentElement child) {
			synchronized (getTreeLock()) {
				ICompoundViewElement parentView = (ICompoundViewElement)locateView(parent);
				if (parentView != null) {
					try {
						parentView.removeChild(index);
					} catch (Exception e) {
						e.printStackTrace();
					}
					parentView.invalidateContent(createDrawContext(), false);
				}
				updateSelection();
			}
		}

		// Moves the existing child view instead of rebuilding it and restyles the new parent's
		// subtree, since inherited styles may differ there; both parents are expected to have
		// views.
		@Override
		public void childMoved(ICompoundContentElement oldParent, int oldIndex, ICompoundContentElement newParent, int newIndex, IContentElement child) {
			synchronized (getTreeLock()) {
				ICompoundViewElement oldParentView = (ICompoundViewElement)locateView(oldParent);
				ICompoundViewElement newParentView = (ICompoundViewElement)locateView(newParent);

				IViewElement childView = oldParentView.removeChild(oldIndex);
				newParentView.addChild(newIndex, childView);
				DrawContext context = createDrawContext();
				oldParentView.invalidateContent(context, false);
				ViewElement.updateAfterStyleChange(context, newParentView, getStyles(StyleCategory.DISPLAY));
				updateSelection();
			}
		}

		// Removes from the highest index down so earlier removals do not shift later ones: for
		// indexes [1, 3], 3 goes first, whereas going up would remove the old 4 instead of 3.
		@Override
		public void childrenRemoved(ICompoundContentElement parent, int[] indexes, IContentElement[] children) {
			synchronized (getTreeLock()) {
				ICompoundViewElement parentView = (ICompoundViewElement)locateView(parent);
				if (parentView != null) {
					try {
						for (int i = indexes.length - 1; i >= 0; i--)
							parentView.removeChild(indexes[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					parentView.invalidateContent(createDrawContext(), false);
				}
				updateSelection();
			}
		}

		// Adds in ascending order, so each index refers to the final position of its child.
		@Override
        public void childrenAdded(ICompoundContentElement parent, int[] indexes, IContentElement[] children) {
			synchronized (getTreeLock()) {
				ICompoundViewElement parentView = (ICompoundViewElement)locateView(parent);
				if (parentView != null) {
					try {
						for (int i = 0; i < indexes.length; i++) {
							createView(parentView, indexes[i], children[i]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					parentView.invalidateContent(createDrawContext(), false);
				}
			}
        }
	};


	public IViewElement locateView(IContentElement element) {
		return ContentElement.locateView(element, rootPage);
	}

	public IViewStyleElement locateStyleView(IStyleElement element) {
		return StyleElement.locateStyleView(element, rootPage);
	}

	private void destroyDocument() {
		if (document != null)
			document.removeChangeListener(documentChangeListener);
	}

	/**
	 * The selection root is cleared because it pointed into the old view tree, and the current
	 * zoom is applied as the root font size.
	 */
	protected void initializeRootPage() {
		if (document != null) {
			rootPage = (PageView<?>)document.createView(getStyles(StyleCategory.DISPLAY));
			rootPage.setLocation(new org.jallerex.utils.geom.geom2d.Point(0, 0));
			selectionProcessor.selectionRoot = null;
			updateScale();
		}
	}

	private Document document;
	private PageView<?> rootPage;

	public Document getDocument() {
		return document;
	}

	/**
	 * Stretches to the viewport height when the content is shorter, so the background fills the
	 * viewport.
	 */
	public boolean getScrollableTracksViewportHeight () {
		if (getParent() instanceof JViewport)
			return ((JViewport)getParent()).getHeight() > getPreferredSize().height;

		return false;
	}

	int oldWidth = -1;
	private boolean horizontalScroll = false;

	/**
	 * Invalidates the layout when the inner viewport width changes, then measures; the view
	 * follows the viewport width unless the content is wider, in which case horizontal scrolling
	 * is allowed.
	 */
	public boolean getScrollableTracksViewportWidth () {
		if (getParent() instanceof JViewport) {
			int viewportWidth = getInnerViewportWidth();
			if (viewportWidth != oldWidth) {
				if (rootPage != null)
					rootPage.invalidateLayout();
				oldWidth = viewportWidth;
			}

			Dimension size = measure();
			horizontalScroll = size.getWidth() > viewportWidth;
			return !horizontalScroll;
		} else
			return false;
	}

	/**
	 * Outside a viewport the preferred width stands in for the viewport width.
	 */
	protected int getViewportWidth() {
		Container parent = getParent();
		return parent instanceof JViewport ? ((JViewport)parent).getWidth() : getPreferredWidth();
	}
	
	private int getInnerViewportWidth() {
		Insets insets = getInsets();
		return getViewportWidth() - insets.left - insets.right;
	}

	public Dimension getPreferredScrollableViewportSize (){
		Dimension size = getPreferredSize();
		return size;
	}

	/**
	* Returns the unit scroll increment: a tenth of the visible width or height,
	* depending on the orientation.
	*
	* @param visibleRect The view area visible within the viewport
	* @param orientation Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
	* @param direction Less than zero to scroll up/left, greater than zero for down/right.
	* @return The "unit" increment for scrolling in the specified direction.
	*
	* @see Scrollable#getScrollableBlockIncrement
	* @see JScrollBar#setUnitIncrement
	*/
	public int getScrollableUnitIncrement (
		java.awt.Rectangle visibleRect,
		int orientation,
		int direction){
			// A 450-pixel-high view scrolls 45 per unit; integer division gives 0 for extents
			// under 10.
			switch (orientation) {
				case SwingConstants.HORIZONTAL:
					return visibleRect.width / 10;
				case SwingConstants.VERTICAL:
					return visibleRect.height / 10;
				default:
					throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	/**
	* Returns the block scroll increment: the whole visible width or height,
	* depending on the orientation.
	*
	* @param visibleRect The view area visible within the viewport
	* @param orientation Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
	* @param direction Less than zero to scroll up/left, greater than zero for down/right.
	* @return The "block" increment for scrolling in the specified direction.
	*
	* @see Scrollable#getScrollableBlockIncrement
	* @see JScrollBar#setBlockIncrement
 	*/
	public int getScrollableBlockIncrement (
		java.awt.Rectangle visibleRect,
		int orientation,
		int direction){
			switch (orientation) {
				case SwingConstants.HORIZONTAL:
					return visibleRect.width;
				case SwingConstants.VERTICAL:
					return visibleRect.height;
				default:
					throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	void paintInternal(Graphics g) {
		paintComponent(g);
    }

	/**
	 * Restarts animation stopped for idleness, drains queued paint actions, then draws either the
	 * zoom preview or the real document; the debug flag overlays translucent red.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (!animationTimer.isRunning() && isAnimationPossible()) animationTimer.start();
        synchronized (getTreeLock()) {
        	while (!paintActions.isEmpty())
        		paintActions.removeFirst().run();

            if (scaleImage != null) {
            	// scaleImage is assigned only when the viewport and scroll pane were found, so
            	// this parent chain exists while a preview is shown.
            	JScrollPane pane = (JScrollPane)getParent().getParent();
            	// A preview narrower than the pane, after zooming out, leaves a margin that is
            	// filled with white first.
            	if (scaleImage.getWidth(null) < pane.getWidth()) {  // fill background
					g.setColor(Color.WHITE);
					g.fillRect(-getX(), -getY(), pane.getWidth(), pane.getHeight());
            	}
            	// Subtracting the component's x and y cancels its offset inside the viewport, so
            	// the preview is centered on the visible area.
            	g.drawImage(scaleImage, -getX() + (pane.getWidth() - scaleImage.getWidth(null)) / 2,
							-getY() + (pane.getHeight() - scaleImage.getHeight(null)) / 2, null);
            } else
              paintView((Graphics2D)g, getMeasureWidth(), getSize());
            if (debugBkg) {
                g.setColor(new Color(255, 0, 0, 96));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
	    }
    }

	private static final Color[] DEBUG_COLORS =
			new Color[]{Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE, Color.MAGENTA, Color.CYAN, Color.GRAY, Color.PINK, Color.YELLOW};
	private static final boolean DEBUG_PAINT = false;
    private int debugColorIndex;

	float fontSize;

	/**
	 * Saves the clip and transform and restores them afterwards because the context translates g2.
	 * Measures, then draws the page at the insets, draws a selected drawing again on top for
	 * editing, and draws the caret last.
	 */
	public void paintView(Graphics2D g2, double formatWidth, Dimension size) {
		synchronized (getTreeLock()) {
			 Shape clip = g2.getClip();
			 AffineTransform t = g2.getTransform();
			 DrawContext context = createDrawContext (g2);
			 Insets insets = getInsets ();
             if (isOpaque()) paintBackground (g2);
             if (rootPage != null) {
                 rootPage.measure(formatWidth, context);
                 Point offset = getUserOffset();
                 context.translate(offset);
                 rootPage.draw(new org.jallerex.utils.geom.geom2d.Point(insets.left, insets.top), context);
				 
				 maybeDrawEdittedDrawing (context);

                 if (caretVisible) drawCaret(context);
             }
             g2.setTransform(t);
             g2.setClip(clip);

		}
	}

	/**
	 * The selected drawing is drawn at its parent's absolute top-left plus the insets, after the
	 * page, so it appears above the surrounding content.
	 */
	private void maybeDrawEdittedDrawing(DrawContext context) {
		DrawingView drawView = getSelectedDrawing();
		if (drawView != null) {
            Insets insets = getInsets ();
			org.jallerex.utils.geom.geom2d.Point location = ViewElement.getAbsoluteBounds(drawView.getParent()).getTopLeft().plus(insets.left, insets.top);
			drawView.draw(location, context, true);
		}
	}

	/**
	 * Only the first selected element counts, and only if it is a drawing or a drawing element.
	 */
	private DrawingView getSelectedDrawing() {
		DrawingView drawView = null;

		if (!selectedElements.isEmpty()) {
			IViewElement element = selectedElements.iterator().next();
			if (element instanceof IDrawingElementView || element instanceof DrawingView)
				drawView = ViewElement.getAncestorOfType(element, DrawingView.class);
		}
		return drawView;
	}

	protected void paintBackground(Graphics2D g2) {
		java.awt.Rectangle rect = getBackgroundRect();
		g2.setColor(getBackground());
		g2.setColor(getBackground());
		g2.fillRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Subclasses can shrink the filled area; by default it is the whole component.
	 */
	protected java.awt.Rectangle getBackgroundRect() {
		Dimension size = getSize();
		return new java.awt.Rectangle(0, 0, size.width, size.height);
	}

	/**
	 * Document-to-component shift used by mouse mapping, caret repaint and drawing; zero here,
	 * subclasses may override.
	 */
	public Point getUserOffset() {
		return new Point(0, 0);
	}

	float scale = 1;
	private Image scaleImage;

	public float getScale() { return scale; }

	/**
	 * The scale is stored even without a document, so initializeRootPage applies it when one
	 * arrives.
	 */
	public void setScale(float scale) {
		synchronized (getTreeLock()) {
			this.scale = scale;
			if (rootPage != null) {
				updateScale();
				rebuild();
			}
		}
	}

	/**
	 * Measures at the preferred width, invalidates the content and relayouts. On a later
	 * event-queue turn it measures again and scrolls back to the caret, or to the nearest
	 * rectangular ancestor of the first selected element.
	 */
	private void rebuild() {
		synchronized (getTreeLock()) {
			if (rootPage == null) return;

			rootPage.invalidateLayout();
			final DrawContext context = createDrawContext();
			if (context == null) return;
			rootPage.measure(getPreferredWidth(), context);
			rootPage.invalidateContent(context, false);

			revalidate();
			repaint();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (getTreeLock()) {
						rootPage.measure(getPreferredWidth(), context);
						if (caret != null) {
							Rectangle caretRect = getCaretRect();
							if (caretRect != null)
								scrollRectInAwt(caretRect.toAwtCeil());
						} else if (!selectedElements.isEmpty()) {
							IViewElement selected = selectedElements.iterator().next();
							while (selected != null && !selected.isRectangular())
								selected = selected.getParent();
							if (selected != null)
								scrollRectInAwt(ViewElement.getAbsoluteBounds(selected).toAwtCeil());
						}
					}
				}
			});
		}
	}

	/**
	 * Scrolling is run on the event thread, where Swing requires it.
	 */
	private void scrollRectInAwt(final java.awt.Rectangle rect) {
		MySwingUtils.invokeInAwt(new Runnable() {
			public void run() {
				scrollRectToVisible(rect);
			}
		});
	}

	/**
	 * The zoom is passed as the root style's fontSize and the whole style cache is cleared, so
	 * every view recomputes its inherited styles.
	 */
	private void updateScale() {
		Style style = new Style();
		style.putValue("fontSize", new Float(scale));
		rootPage.setRootStyle(style);
		rootPage.invalidateStyleCache(null);
	}

	public static enum StyleCategory {DISPLAY, PRINT, PDF, HTML, HTML_PRINT;
		/**
		 * HTML_PRINT becomes "html.print" and DISPLAY becomes "display"; this is the category name
		 * given to the style chain.
		 */
		public String getName() {
			return StringUtils.simpleReplace(toString().toLowerCase(), "_", ".");
		}
	}

	/**
	 * One cached style set per category, indexed by ordinal; null entries are rebuilt lazily by
	 * getStyles.
	 */
	private IStyles[] styles = new IStyles[StyleCategory.values().length];
	/**
	 * Loaded once and cloned on each request, so a view that changes its chain does not affect the
	 * shared default.
	 */
	private static StyleFileChain defaultStyleChain;
	/**
	 * chainBase is the configured chain; chain is the one in effect, which is chainBase or a clone
	 * with the document's local style file in front.
	 */
	private StyleFileChain chainBase;
	private StyleFileChain chain;

	/**
	 * Only display styles trigger a relayout; the other categories are read when printing or
	 * exporting.
	 */
	public void setDisplayStyles(Styles styles) {
		this.styles[StyleCategory.DISPLAY.ordinal()] = styles;
		updateAfterStyleChange();
	}

	public void setPrintStyles(Styles styles) {
		this.styles[StyleCategory.PRINT.ordinal()] = styles;
	}

	public void setHtmlStyles(Styles styles) {
		this.styles[StyleCategory.HTML.ordinal()] = styles;
	}

	public void setHtmlPrintStyles(Styles styles) {
		this.styles[StyleCategory.HTML_PRINT.ordinal()] = styles;
	}

	/**
	 * Clears every cached category so the new chain is used on the next getStyles.
	 */
	public void setStyles(StyleFileChain chain) {
		chainBase = chain;
		resetStyleChain();
	}

	public StyleFileChain getStylesChain() {
		return chainBase; 
	}
	
	public void resetStyleChain() {
		for (StyleCategory c: StyleCategory.values())
			styles[c.ordinal()] = null;

		chain = null;
	}

	private void updateAfterStyleChange() {
		if (rootPage != null)
			rootPage.invalidateStyleCache(null);
		updateBackground();  // background may change
		rebuild();
	}

	/**
	 * Loads latexStyle.xml and then style.xml from this class's resources into one chain; a
	 * LoadException from either file propagates.
	 */
	public static StyleFileChain getDefaultStyleChain() throws LoadException {
		if (defaultStyleChain == null)
			defaultStyleChain = new StyleFileChain(
					StyleFile.loadFile(ResourceManager.getInputStream("latexStyle.xml", RichView.class), ClassUtils.getShortClassName(RichView.class)),
					StyleFile.loadFile(ResourceManager.getInputStream("style.xml", RichView.class), ClassUtils.getShortClassName(RichView.class)));

		return defaultStyleChain.clone();
	}

	/**
	 * Falls back to the default chain; the effective chain is cached until resetStyleChain clears
	 * it.
	 */
	public StyleFileChain getChain() {
		if (chainBase == null)
			chainBase = getDefaultStyleChain();

		if (chain == null) {
			if (document != null && document.getLocalViewStyleFile() != null) {
				chain = chainBase.clone();
				chain.addFirst(document.getLocalViewStyleFile());
			} else
				chain = chainBase;
		}
		return chain;
	}

	/**
	 * Rebuilds a category when it is missing or when its decorator depth differs from the
	 * document's level. Nested documents, whose level is not 0, get their styles wrapped with the
	 * document's off-memory prefix.
	 */
	public IStyles getStyles(StyleCategory catetory) {
		if (styles[catetory.ordinal()] == null || getLevel(styles[catetory.ordinal()]) != document.getLevel()) {
			IStyles catStyles = getChain().createStyles(catetory.getName(), document != null ? document.getDocumentClass().toString() : null);
			if (document != null && document.getLevel() != 0)
				catStyles = new StylesDecorator((Styles)catStyles, document.getOffMemoryPrefix());
			styles[catetory.ordinal()] = catStyles;
		}
		return styles[catetory.ordinal()];
	}

	/**
	 * Plain style sets count as level 0.
	 */
	private int getLevel(IStyles styles) {
		if (styles instanceof StylesDecorator)
			return ((StylesDecorator)styles).getDepth();
		return 0;
	}

	public IViewElement getSelectionRoot() {
		return selectionProcessor.selectionRoot;
	}

	/**
	 * Goes through JnlpManager's clipboard access instead of the AWT system clipboard directly.
	 */
	public void copySelectionAsText() {
		JnlpManager.getInstance().setClipboardContents(new StringSelection(getSelectionAsText()));
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	public void insertNewSection() {
	}

	/**
	 * Creates a section titled "Title" and inserts it after the top-level child of the caret's
	 * section page. Each non-section child found at the following index is handed to
	 * newPage.addChild; index is not advanced, so the loop runs until the child count or the child
	 * at that index changes.
	 */
	public void insertNewSubsection() {
		if (caret != null) {
			WordBase word = caret.getWord().getWord();
			Page currentPage = ContentElement.findSectionPage(word);
			IContentElement child = currentPage.containingImmediateChild(word);

			Section newPage =Section.createNewSection("Title");
			int index = currentPage.indexOf(child) + 1;
			while (index < currentPage.getChildCount() && !(currentPage.getChild(index) instanceof Section))
				newPage.addChild(currentPage.getChild(index));

			currentPage.addChild(index, newPage);
		}
	}

	public void print() {
		print(false);
	}

	/**
	 * A PrinterException is printed rather than thrown.
	 */
	public void print(boolean auto) {
		try {
			new RichViewPrinter(this, getStyles(StyleCategory.PRINT), auto, getPrintTransformer()).print();
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	public Frame printPreview() {
		return new RichViewPrinter(this, getStyles(StyleCategory.PRINT), true, getPrintTransformer()).printPreview();
	}

	/**
	 * Prints single-up without the two-up transformer; a PrinterException is rethrown through
	 * Exceptions.wrap.
	 */
	public void printToFile(File file) throws IOException {
		try {
			new RichViewPrinter(this, getStyles(StyleCategory.PRINT), false).printToFile(file);
		} catch (PrinterException e) {
			throw Exceptions.wrap(e);
		}
	}

	public static final String PRINT_EXT = "kprn.zip"; 

	/**
	 * The chooser remembers its last folder under "printToFile", and the chosen path gets the
	 * ".kprn.zip" tail before it is stored and printed.
	 */
	public void printToFile() throws IOException {
		JFileChooser chooser = OptionsCache.createFileChooser(getClass(), "printToFile");
		chooser.setFileFilter(new SimpleFileFilter("Printer files", PRINT_EXT));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		File path = new File(StringUtils.addTail(chooser.getSelectedFile().getAbsolutePath(), "." + PRINT_EXT));
		OptionsCache.put(getClass(), "printToFile", path);
		printToFile(path);
	}

	public PageView getRootPage() {
		return rootPage;
	}

	private ArrayList<IHyperlinkNavigatedListener> hyperlinkNavigatedListeners = new ArrayList<IHyperlinkNavigatedListener>();
	private HyperLinkView  hoverHyperLink;
	private MouseListener mouseListener;
	Cursor cursor;
	private Locale translateToLocale;

	public HyperLink getHoverHyperLink() { return hoverHyperLink != null ? hoverHyperLink.getModel() : null; }

	public void fireHyperlinkNavigated(Object target) {
		for (IHyperlinkNavigatedListener listener: hyperlinkNavigatedListeners)
			listener.hyperlinkNavigated(this, target);
	}

	public void fireHyperlinkEntered(Object target) {
		for (IHyperlinkNavigatedListener listener: hyperlinkNavigatedListeners)
			listener.hyperlinkEntered(this, target);
	}

	public void fireHyperlinkExited(Object target) {
		for (IHyperlinkNavigatedListener listener: hyperlinkNavigatedListeners)
			listener.hyperlinkExited(this, target);
	}

	public void addHyperlinkNavigatedListener(IHyperlinkNavigatedListener listener) {
		hyperlinkNavigatedListeners.add(listener);
	}

	public void removeHyperlinkNavigatedListener(IHyperlinkNavigatedListener listener) {
		hyperlinkNavigatedListeners.remove(listener);
	}

	/**
	 * Waits for the spell thread to stop, unregisters tooltips, saves the navigator's placement
	 * and the zoom, and stops the blink timer.
	 */
	public void disposed() {
		stopSpelling();
		ToolTipManager.sharedInstance().unregisterComponent(this);
		if (navigator != null)
			saveNavigatorPos();

		OptionsCache.put(getClass(), "scale", String.valueOf(scale));
		caretTimer.stop();
	}

	/**
	 * Tooltips use RichTooltip so the HTML built by getToolTipText is rendered.
	 */
	@Override
	public JToolTip createToolTip() {
		RichTooltip tool = new RichTooltip();
		tool.setComponent(this);
		return tool;
	}

	/**
	 * Sends an exit for the old link target before an enter for the new one, and nothing when the
	 * link is unchanged.
	 */
	public void setHoverLink(HyperLinkView hyperLink) {
		if (hyperLink != hoverHyperLink) {
			if (hoverHyperLink != null)
				fireHyperlinkExited(hoverHyperLink.getModel().getTarget());
			hoverHyperLink = hyperLink;
			if (hoverHyperLink != null)
				fireHyperlinkEntered(hoverHyperLink.getModel().getTarget());
		}
	}

	private boolean waiting;
	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
		setCursor(getNormalCursor());
	}

	/**
	 * Skips redundant calls; a null cursor makes AWT use the parent's cursor.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		if (this.cursor != cursor) {
			this.cursor = cursor;
			super.setCursor(cursor);
		}
	}

	@Override
	public Cursor getCursor() {
	    return super.getCursor();
	}

	/**
	 * Null when not waiting, so the parent's cursor shows through.
	 */
	private Cursor getNormalCursor() {
		return waiting ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null;
	}

	public boolean isWaiting() {
		return waiting;
	}

	/**
	 * Page headers and footers come from the "header" and "footer" entries of the chosen style
	 * category.
	 */
	public PrintTrailer getPrintPageHeader(StyleCategory category) {
		return new StyleTrailer(getStyles(category).get("header"));
	}

	public PrintTrailer getPrintPageFooter(StyleCategory category) {
		return new StyleTrailer(getStyles(category).get("footer"));
	}

	public PrintTransformer getPrintTransformer() {
		return getTwoupPrintTransformer();
	}

	/**
	 * Clones the page format so the caller's is untouched, turns it landscape with a 12-point
	 * margin on each side, and lays the document pages out 2 across by 1 down. A 612×792 sheet
	 * gets an imageable area of 588×768 at (12, 12).
	 */
	public PrintTransformer getTwoupPrintTransformer() {
		return new PrintTransformer(){
			public Pageable transformPrint(Pageable input, PageFormat outerFormat) {
				outerFormat = (PageFormat)outerFormat.clone();
				outerFormat.setOrientation(getOuterPrintOrientation());
				Paper paper = outerFormat.getPaper();

                double margin = getOuterPrintMargin();
				paper.setImageableArea (margin, margin, paper.getWidth () - 2 * margin, paper.getHeight () - 2 * margin);
                outerFormat.setPaper (paper);
				return new CompoundPageable(getPrintLayout(), getPrintInnerMargin(), 0, input, outerFormat);
			}
		};
	}

	/**
	 * Gap between the two-up pages, in points.
	 */
	protected Size getPrintInnerMargin() {
		return new Size(18, 6);
	}

	protected Dimension getPrintLayout() {
		return new Dimension(2, 1);
	}

	protected int getOuterPrintOrientation() {
		return PageFormat.LANDSCAPE;
	}

	protected double getOuterPrintMargin() {
		return 12;
	}

	/**
	 * The tooltip is placed 16 right and 8 below the mouse when the hovered element changes, and
	 * stays there while the same element is hovered.
	 */
	@Override
	public Point getToolTipLocation(MouseEvent event) {
		if (tooltipElement != lastTooltipElement) {
			lastTooltipElement = tooltipElement;
			tooltipLocation = tooltipElement != null ? new Point(event.getX() + 16, event.getY() + 8) : null;
		}

		return tooltipLocation;

	}

	/**
	 * Tries the client "ToolTipText" property, then the element's own tooltip, then dictionary
	 * translations as HTML. Consecutive entries with the same key share one term: (run, a), (run,
	 * b), (ran, c) give "run" with two list items and "ran" with one.
	 */
	@Override
	public String getToolTipText() {
		String clientTip = (String)getClientProperty("ToolTipText");
		if (clientTip != null)
			return clientTip;
		
		if (tooltipElement != null) {
			String text = tooltipElement.getTooltipText();
			if (text != null)
				return text;
		}

		if (translateToLocale != null && tooltipElement instanceof WordViewBase) {
			Set<IDictionaryEntry> set = getTranslations(tooltipElement);
			if (!set.isEmpty()) {
				XmlBuffer writer = new XmlBuffer();

				writer.writeStartElement("html");
				writer.writeElement("style", "dl{margin: 3px 5px 0 5px}dt{font-weight:bold}dd{margin: 0 1px 0 0}ol{margin:3px 0 3px 20px}p{margin:5px 5px 5px 5px; color: rgb(0,0,128)}");
				writer.writeStartElement("dl");
				String last = null;
				for (IDictionaryEntry e: set) {
					if (!e.getKey().equals(last)) {
						if (last != null) { // finish previous
							writer.writeEndElement("ol");
							writer.writeEndElement("dd");
						}
						last = e.getKey();
						writer.writeElement("dt", e.getKey());
						writer.writeStartElement("dd");
						writer.writeStartElement("ol");
					}
					writer.writeElement("li", e.getExtTranslation());
				}
				writer.writeEndElement("ol");
				writer.writeEndElement("dd");
				writer.writeEndElement("dl");
				writer.writeElement("p", "Press F2 to show dictionary");
				writer.writeEndElement("html");

				return writer.toString(); 
			}
		}
		
		return null;
	}

	/**
	 * Looks up the exact text and its lower-case form; the linked set removes duplicates and keeps
	 * exact matches first.
	 */
	private Set<IDictionaryEntry> getTranslations(IViewStyleElement tooltipElement) {
		WordBase word = ((WordViewBase)tooltipElement).getModel();
		String text = word.getText();
		DictionaryManager dm = DictionaryManager.getInstance();

		Set<IDictionaryEntry> set = new LinkedHashSet<IDictionaryEntry>();
		DictionarySpec spec = new DictionarySpec(word.getLocale(), translateToLocale);
		set.addAll(dm.translate(spec, text));
		set.addAll(dm.translate(spec, text.toLowerCase()));
		return set;
	}

	public void setTranslateToLocale(Locale translateToLocale) {
	    this.translateToLocale = translateToLocale;
	}

	/**
	 * Falls back to the component locale, but tooltips and F2 use the raw field, so they are
	 * active only after an explicit setTranslateToLocale.
	 */
	public Locale getTranslateToLocale() {
	    return translateToLocale != null ? translateToLocale : getLocale();
	}

	/**
	 * Uses the nearest style ancestor with tooltip text; a word without one still qualifies when
	 * it has translations. The component is registered with the tooltip manager only while there
	 * is something to show.
	 */
	private void setHoverElement(IViewElement element) {
		tooltipElement = getTooltipElement(element);
		if (tooltipElement == null && element instanceof WordViewBase)
			if (translateToLocale != null && !getTranslations(element).isEmpty())
				tooltipElement = element;

		if (tooltipElement != null)
			ToolTipManager.sharedInstance().registerComponent(this);
		else {
			ToolTipManager.sharedInstance().unregisterComponent(this);
		}
	}

	/**
	 * Walks up the style parents and returns null at the top when none has tooltip text.
	 */
	private IViewStyleElement getTooltipElement (IViewStyleElement element) {
		if (element.getTooltipText() != null)
			return element;

		if (element.getStyleParent() == null) return null;

		return getTooltipElement(element.getStyleParent());
	}

	/**
	 * Drawings and drawing elements are skipped; otherwise the caret goes to the element's first
	 * word, centered, if that word has a view.
	 */
	public void ensureVisible(IContentElement element, boolean focus) {
		if (!(element instanceof Drawing) && !(element instanceof IDrawingElement)) {
			WordBase word = ContentElement.findFirstWord(element);
			if (word != null) {
				WordViewBase wordView = (WordViewBase)locateView(word);
				if (wordView != null)
					setCaret(wordView.firstCaret(), true, focus);
			}
		}
	}

	/**
	 * Moves a document rectangle into component coordinates before repainting; null is ignored.
	 */
	public void repaintUserRect(Rectangle rect) {
		if (rect == null) return;

		Insets insets = getInsets();
		repaint(rect.move(
			new org.jallerex.utils.geom.geom2d.Point(getUserOffset()).plus(insets.left, insets.top)).toAwtCeil());
	}

	/**
	 * Hint list attached to this view; choosing an entry replaces the word under the caret with
	 * inlines built from the chosen object.
	 */
	public abstract class RichViewHintListBase extends HintListComponent {
		public RichViewHintListBase() {
			super(RichView.this);
		}

		/**
		 * By default the object's text becomes one word wrapped in a hyperlink to the object,
		 * under the replaced word's style parent.
		 */
		protected IInlineElement[] createInlines(Object object, Paragraph para, IStyleElement parent) {
			Word word = new Word(object.toString());
			word.setStyleParent(new HyperLink(parent, new ObjectHyperlinkTarget(object)), false);
			return new IInlineElement[]{word};
		}

		/**
		 * Removes the caret's word, inserts the new inlines at its index, repairs consistency at
		 * both ends of the insertion, and puts the caret where the paragraph reports it, then
		 * closes the list.
		 */
		@Override
	    protected void onObjectSelected(Object object) {
			Caret caret = getCaret();
			if (caret == null) return;

			hintWord = (WordView)caret.getWord();

			IStyleElement sparent = hintWord.getModel().getStyleParent();
			Paragraph para = (Paragraph)hintWord.getModel().getContentParent();
			int index = para.indexOf(hintWord.getModel());
			para.removeChild(index, true);

			IInlineElement[] text = createInlines(object, para, sparent);
			index = para.addChildren(text, index);

			CaretModel caretModel = para.updateConsistency(index);
			para.updateConsistency(index - text.length);
			setCaret(caretModel.getCaret(rootPage));
			hideDrop();
		}

		/**
		 * The list opens below the caret's word, in document coordinates.
		 */
		@Override
		protected java.awt.Point getListLocation() {
			Caret caret = getCaret();
			if (caret == null) return super.getListLocation();
			return ViewElement.getAbsoluteBounds(caret.getWord()).getBottomLeft().toAwtRound();
		}
	}

	public class GlossaryHintList extends RichViewHintListBase {
		@SuppressWarnings("unchecked")
        protected ListModel getModel(final String prefix) {
			UserIndex userIndex = getDocument().getUserIndex();
			if (userIndex == null)
				return new ListListModel(Collections.emptyList());
			else
				return new ListListModel(CollectionUtils.filter(userIndex, new CollectionUtils.Filter<IndexEntry>() {
					public boolean matches(IndexEntry value) {
						return value.getGlossaryDefMarkup() != null && value.matches(prefix);
					}
				}));
		}

		/**
		 * Takes the entry's name inlines out of their key paragraph and wraps them in a
		 * GlossaryRef to the entry's id.
		 */
		@Override
		protected IInlineElement[] createInlines(Object object, Paragraph para, IStyleElement parent) {
			IndexEntry entry = (IndexEntry)object;
			Paragraph key = entry.getSingleComponentName();
			IInlineElement[] text = key.getChildrenArray(IInlineElement.class);

			GlossaryRef ref = new GlossaryRef(entry.getId(), parent);
			key.removeAllChildren();
			ref.apply(text, true);
			return text;
		}

		protected ListCellRenderer createRenderer() {
			return new RichFieldListRenderer() {
				@Override
				protected Paragraph getCellParagraph(Object value) {
					// Each entry is shown by its first component paragraph; other values get an
					// empty paragraph.
					return value instanceof IndexEntry ? ((IndexEntry)value).getComponentParagraphs() [0][0] : Paragraph.createEmptyParagraph();
				}
			};
		}
	}

	private HintListComponent hintList = createGlossaryHintList();

	/**
	 * The host is rebound so the list positions itself relative to this view.
	 */
	public void setHintList(HintListComponent hintList) {
		this.hintList = hintList;
		hintList.setHostComponent(this);
	}

	private HintListComponent createGlossaryHintList() {
		return new GlossaryHintList();
	}

	/**
	 * Word that autocomplete started on; the caret listener keeps the list open only while the
	 * caret stays in it.
	 */
	private WordView hintWord;

	/**
	 * The prefix is the word's text before the caret: in "gloss" with the caret at 3 the list
	 * filters on "glo".
	 */
	protected void autoComplete() {
 		Caret caret = getCaret();
 		if (caret != null) {
 			hintWord = (WordView)caret.getWord();
 			String text = hintWord.getWord().getText().substring(0, caret.getPosition());
			hintList.update(text);
 		}
	}

	/**
	 * Returns null without a caret; otherwise the nearest ancestor of the given type of the caret
	 * word's model.
	 */
	public <T extends ICompoundContentElement> T getCurrentObjectOfType(Class<T> clazz) {
		if (getCaret() == null || getCaret().getWord() == null) return null;

		return ContentElement.getAncestorOfType(getCaret().getWord().getModel(), clazz);
	}

	/** Scrolls to the bottom of the view. */
	public void scrollDown() {
		scrollRectToVisible(new java.awt.Rectangle(0, getPreferredSize().height - 1, 1, 1));
	}

	private boolean debugBkg;

	@Debug
	public void setDebugBkg(boolean debugBkg) { this.debugBkg = debugBkg; }

	public AutoCorrectDatabase getAutoCorrect() { return autoCorrect; }
	public void setAutoCorrect(AutoCorrectDatabase autoCorrect) { this.autoCorrect = autoCorrect; }

	/**
	 * Removes the key from the text before pos, including the part that lies in earlier words, and
	 * returns the new caret position. For key "abc", word "bc" with pos 2 and a previous word "a":
	 * prevKey is "a", thisKey is "bc", the word becomes "" with pos 0, then "a" is removed and 0
	 * is returned.
	 */
	protected int removeKey(WordBase word, int pos, String key) {
		// remove it from previous words
		String prevKey = key.length() > pos ? key.substring(0, key.length() - pos) : "";
		// remove it from this word
		String thisKey = key.substring(prevKey.length());
		String oldText = word.getText();
		
		word.setText(oldText.substring(0, pos - thisKey.length()) + oldText.substring(pos));
		pos -= thisKey.length();
		if (prevKey.length() > 0) {
			ICompoundContentElement parent = word.getContentParent();
			int index = parent.indexOf(word) - 1;
			while (prevKey.length() > 0) {
				word = (WordBase)parent.getChild(index);
				int wordLength = word.getText().length();
				// A previous word no longer than the remaining key is removed entirely; a longer
				// one is only shortened.
				if (prevKey.length() >= wordLength) {
					parent.removeChild(index, true);
				} else
					word.setText(word.getText().substring(0, wordLength - prevKey.length()));
				prevKey = prevKey.substring(0, Math.max(0, prevKey.length() - wordLength));
				index--;
			}
		}
		
		return pos;
	}

	/**
	 * Builds the key from the text before the caret plus preceding words of the same style and
	 * asks the database for the best match. A plain replacement is inserted at the caret; a markup
	 * entry is parsed into the paragraph. Returns the new caret, or null when neither applies.
	 */
	public Caret maybeAutocorrect(WordViewBase view, int pos) {
		WordBase word = view.getWord();

		String text = getAutocorrectKey(pos, word);
		String key = getAutoCorrect().getBestKey(text);

		// typed autocorrected key?
		String replacement = getAutoCorrect().get(key);
		if (replacement != null) {
			pos = removeKey(word, pos, key);
			// add replacement
			word.setText(word.getText().substring(0, pos) + replacement + word.getText().substring(pos));
			return new Caret(view, pos + replacement.length());
		}
		
		// typed markup?
		String markup = getAutoCorrect().getMarkup(key);
		if (markup != null) {
			pos = removeKey(word, pos, key);
			Paragraph para = (Paragraph)word.getContentParent();
			ParagraphView paraView = (ParagraphView)view.getParent();
			
			int index = para.indexOf(word);
			IStyleElement style = word.getStyleParent();
			// An emptied word is removed and the markup goes in its place; otherwise the insertion
			// goes after it.
			if (word.getText().length() == 0) {
				para.removeChild(word);
			} else {
				index++;
			}
			
			// "<c />" splits the markup into the part before and the part after the caret; without
			// it, all the markup counts as before.
			String c = "<c />";
			int x = markup.indexOf(c);
			String before, after;
			if (x == -1) {
				before = markup;
				after = "";
			} else {
				before = markup.substring(0, x);
				after = markup.substring(x + c.length());
			}
			
			// When text remains after the caret, a caret at 0 inserts before the word and any
			// other position first breaks the word there.
			if (word.getText().length() > pos) {  // text remains after the insertion point
				if (pos == 0)
					index--;  // insert before this word
				else
					word = word.breakWord(pos)[0];
			}
			index = para.parseMarkup(before, style, index);
			para.parseMarkup(after, style, index);
			// The child just before the returned index is the last inline of the 'before' part, so
			// the caret ends at the end of the first word at that view's index.
			IInlineViewElement caret = (IInlineViewElement)ContentElement.locateView(para.getChild(index - 1), paraView);
			return ViewElement.findFirstWord(paraView, paraView.indexOf(caret)).lastCaret();
		}
		return null;
	}

	/**
	 * Prepends earlier words while they are words with the same style parent. For "(" followed by
	 * "c", caret at the end of "c", the key is "(c".
	 */
	protected String getAutocorrectKey(int pos, WordBase word) {
		String text = word.getText().substring(0, pos);
		ICompoundContentElement parent = word.getContentParent();
		IStyleElement style = word.getStyleParent();
		int index = parent.indexOf(word) - 1;
		while (index >= 0) {
			if (parent.getChild(index).getStyleParent() != style || !(parent.getChild(index) instanceof WordBase))
				break;
			text = ((WordBase)parent.getChild(index--)).getText() + text;
		}
		return text;
	}
}
