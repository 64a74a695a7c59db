/*
 * Splits a measured view tree into printed pages and collects them into a Book. layoutPages
 * measures the root at the imageable width, shrinks paragraphs, tables, drawings and displayed
 * math that are wider than that, and then lays out page after page with a fresh
 * PageLayoutProcessor until nothing is left. Pages are created on demand by getPage and share this
 * object's state through a PrintPageContext: the finished leaves and compounds, the view-to-page
 * map and the floatings too large to place. processPendingFloatings must run afterwards; it
 * shrinks an oversized floating where a page overflows and appends every page to the book.
 */
package org.jallerex.richDoc.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;

import org.jallerex.richDoc.PrintTrailer;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.math.view.DisplayedMathView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.TableView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.swing.MySwingUtils;

class DocumentLayoutProcessor
{
	/**
	 * Pages are keyed by zero-based index. The TreeMap keeps them in order, so the book and the
	 * last-page lookup follow page order.
	 */
	private TreeMap<Integer, PrintPage> pages = new TreeMap<Integer, PrintPage>();
	/**
	 * Leaves already placed on some page; the searches for the next element to print and for the
	 * next top position skip them.
	 */
	HashSet<IViewElement> finishedLeaves = new HashSet<IViewElement>();
	HashSet<ICompoundViewElement<?>> finishedCompounds = new HashSet<ICompoundViewElement<?>>();
	
	/**
	 * Page index for each placed view, filled by registerFloatingPage. getPageIndex walks up
	 * through parents to find the nearest registered one.
	 */
	private Hashtable<IViewElement, Integer> isOnPage = new Hashtable<IViewElement, Integer>();
	/**
	 * Floatings that do not fit on a page; the searches for the next element and the next top
	 * position skip them.
	 */
	HashSet<FloatingView> excessiveFloatings = new HashSet<FloatingView>();
	
	private DrawContext context;
	private Rectangle mirror;
	IViewElement rootView;
	private Book book;
	private PageFormat format;
	private IStyles styles;
	private IRichViewPrinterProgressListener listener;
	private int firstPage;
	private RichView richView;
	private Graphics2D graphics = MySwingUtils.createCompatibleGraphics();
	private RichView.StyleCategory category;
	private HashMap<Object, Object> userValues;
	private BackgroundPainter painter;
	

	/** Controls how pages are laid out in detail.
	 * Builds a collection of {@link PrintPage}s.
	 * Method {@link #getPage(int)} can be used to read the laid out pages.
	 */
	public DocumentLayoutProcessor(IViewElement rootView, Book book, PageFormat format, IStyles styles, IRichViewPrinterProgressListener listener, 
		int firstPage, RichView richView, ElementPageMap oldMap, ElementPageMap map, RichView.StyleCategory category, HashMap<Object, Object> userValues, BackgroundPainter painter)
	{
		// The mirror must be set before the context, because createContext receives it shifted to
		// the origin, so layout works in coordinates relative to the imageable area.
		mirror = getMirror(format);

		this.rootView = rootView;
		this.book = book;
		this.format = format;
		this.styles = styles;
		this.listener = listener;
		this.firstPage = firstPage;
		this.richView = richView;
		this.context = createContext(mirror.offset(mirror.getTopLeft().neg()), graphics);
		context.putUserValues(userValues);
		this.userValues = userValues;

		context.setPageMap(oldMap != null ? oldMap : map);
		
		this.category = category;
		this.painter = painter;
		// The default painter fills the whole page, not just the imageable area, with the root
		// page's backColor style. It paints nothing when that style is null.
		if (painter == null) this.painter = new BackgroundPainter()
		{
			@Override
			public void paintPageBackground(Graphics2D graphics, PageFormat page, int pageIndex)
			{
				Color backColor = DocumentLayoutProcessor.this.richView.getRootPage().getStyleValue("backColor", DocumentLayoutProcessor.this.context, null);
				if (backColor != null)
				{
					graphics.setColor(backColor);
					graphics.fill(new Rectangle(0, 0, page.getWidth(), page.getHeight()).toAwt());
				}
			}
		};
	}

	public int getPageCount()
	{
		return pages.size();
	}

	private DrawContext createContext(Rectangle mirror, Graphics2D graphics)
	{
		// Applied to every context, including those made for printed pages, so text widths are
		// measured with fractional precision.
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return new DrawContext(graphics, mirror, null, null, null, false, true);
	}

	private Rectangle getMirror(PageFormat format)
	{
		return new Rectangle(format.getImageableX(), format.getImageableY(), format.getImageableWidth(), format.getImageableHeight());
	}

	void processPendingFloatings() throws Exception
	{
		for (PrintPage page : pages.values())
		{
			if (page.getEffectiveHeight() < 0) //there is floating too tall for a page
				handleTooBigFloating(page, page.excessiveFloatings.values().iterator().next());
			book.append(page, format);
		}
	}

	void handleTooBigFloating(PrintPage page, FloatingView floating) throws Exception
	{
		assert page.excessiveFloatings.size() == 1;
		// The target is the page's printable height. The floating is rebuilt from its model as a
		// fresh view, so the original view keeps its styles, and the new view replaces the old one
		// in the page's map.
		double desiredHeight = page.getPrintableHeight();

		FloatingView newFloating;
		newFloating = (FloatingView) Document.createView(floating.getParent(), floating.getModel(), styles);
		newFloating.setLocation(floating.getLocation());
		page.excessiveFloatings.entrySet().iterator().next().setValue(newFloating);
		ICompoundViewElement<?> content = newFloating.getContent();
		// Bisects the content's fontSize value between 0 and 1, with vertical margins zeroed.
		// Example: mid 0.5 fits, so the range becomes 0.5 to 1; then mid 0.75 overflows, so it
		// becomes 0.5 to 0.75. The loop stops once the range is under 0.001, which takes ten
		// steps.
		StyleValue sizeStyle = new StyleValue("fontSize", 0.5f, false);
		content.setCustomStyle(new MutableStyle(sizeStyle));
		newFloating.setCustomStyle(new MutableStyle(new StyleValue("marginTop", 0f, false), new StyleValue("marginBottom", 0f, false)));
		newFloating.measure(page.mirror.getWidth(), context);

		float from = 0;
		float to = 1;
		boolean fit = false;
		double smallestBad = Double.MAX_VALUE;
		while (to - from > 0.001)
		{
			float mid = (to + from) / 2;
			sizeStyle.setValue(mid);
			content.invalidateStyleCache(null);
			newFloating.invalidateLayout();
			newFloating.measure(mirror.getWidth(), context);

			fit = newFloating.getSize().getHeight() <= desiredHeight;
			if (fit)
				from = mid;
			else
			{
				if (mid < smallestBad)
				{
					smallestBad = mid;
				}
				to = mid;
			}
		}
		// If the last mid overflowed, this falls back to the largest value known to fit. If it
		// fit, from already equals that mid.
		if (!fit)
		{
			sizeStyle.setValue(from);
		}
		// Remeasures so that the view's size matches the value finally chosen.
		content.invalidateStyleCache(null);
		newFloating.invalidateLayout();
		newFloating.measure(mirror.getWidth(), context);
	}

	DocumentLayoutProcessor layoutPages()
	{
		LoggerUtils.fine(getClass(),"Laying out document");
		if (listener != null) listener.calculatingLinearView();
		// The whole document is measured once as one long linear view at the imageable width,
		// before any page breaking.
		rootView.measure(mirror.getWidth(), context);
		LoggerUtils.fine(getClass(),"Linear view measured");
		// The root view must be a compound view, or this cast fails.
		maybeFixHorizontalOverflows(mirror.getWidth(), (ICompoundViewElement<?>) rootView);

		boolean cont = true;
		int i = 0;
		while (cont)
		{
			// Each page gets a new PageLayoutProcessor, which returns false when nothing is left.
			// Listener numbers are one-based and offset by firstPage: with firstPage 2, the first
			// page is reported as 3.
			cont = new PageLayoutProcessor(this).layoutPage(i);
			LoggerUtils.fine(getClass(), "Page " + (i + 1) + ": " + getPage(i).getPageTitle());
			if (listener != null) listener.pageLayedOut(i + firstPage + 1); 
			i++;
		}
		// Only one trailing empty page, the last one created, can be removed.
		removeEmptyTrailingPages();
		
		return this;
	}

	public Integer getPageIndex(IViewElement view)
	{
		// Returns the page of the view or of its nearest registered ancestor. It returns null if
		// neither the view nor any ancestor was placed.
		while (view != null)
		{
			Integer page = isOnPage.get(view);
			if (page != null)
				return page;
			view = view.getParent();
		}
		return null;
	}

	private void removeEmptyTrailingPages()
	{
		if (!pages.isEmpty())
		{
			int lastKey = pages.lastKey();
			PrintPage lastPage = pages.get(lastKey);
			if (lastPage.isEmpty())
				pages.remove(lastKey);
		}
	}


	/**
	 * Depth-first search for the next printable leaf not yet placed. It skips invisible views and
	 * excessive floatings and searches views that can span pages child by child. It returns null
	 * when nothing is left.
	 */
	private IViewElement getFirstUnfittingElement(IViewElement view)
	{
		if (!view.isVisible(context))
			return null;
		if (excessiveFloatings.contains(view))
			return null;
		if (view.canSpanPages(context))
		{
			ICompoundViewElement<?> compound = (ICompoundViewElement<?>) view;
			for (IViewElement e : compound)
			{
				IViewElement unfitting = getFirstUnfittingElement(e);
				if (unfitting != null)
					return unfitting;
			}
			return null;
		}
		if (finishedLeaves.contains(view))
			return null;
		if (view.isPrintable(context))
			return view;
		return null;
	}
	
	PrintPage getPage(int i)
	{
		// Pages are created lazily, and a new page starts at whatever element is the first
		// unplaced one at the moment it is first requested.
		PrintPage page = pages.get(i);
		if (page == null)
		{
			// The anonymous context gives each page live access to this processor's sets and maps,
			// so what one page records is visible to later pages.
			page = new PrintPage(getMirror(format), i, getFirstUnfittingElement(rootView), 
				new PrintPageContext() {

					@Override
					public PrintTrailer getHeader()
					{
						return richView.getPrintPageHeader(category);
					}

					@Override
					public PrintTrailer getFooter()
					{
						return richView.getPrintPageFooter(category);
					}

					@Override
					public Graphics2D getGraphics()
					{
						return graphics;
					}

					@Override
					public IViewElement getRootView()
					{
						return rootView;
					}

					@Override
					public int getFirstPage()
					{
						return firstPage;
					}

					@Override
					public void paintPageBackground(Graphics2D graphics, PageFormat format, int pageIndex)
					{
						painter.paintPageBackground(graphics, format, pageIndex);
					}

					@Override
					public int getPageCount()
					{
						// Counts the pages created so far, which can include a trailing empty page
						// that is removed later.
						return pages.size();
					}

					@Override
					public DrawContext createContext(Rectangle rectangle, Graphics2D graphics)
					{
						return DocumentLayoutProcessor.this.createContext(rectangle, graphics);
					}

					@Override
					public HashMap<Object, Object> getUserValues()
					{
						return userValues;
					}

					@Override
					public PrintPage getPage(int pageIndex)
					{
						return DocumentLayoutProcessor.this.getPage(pageIndex);
					}

					@Override
					public void addExcessiveFloating(FloatingView floating)
					{
						excessiveFloatings.add(floating);
					}

					@Override
					public void registerFloatingPage(IViewElement floating, int number)
					{
						isOnPage.put(floating, number);
					}

					@Override
					public void removeExcessiveFloating(FloatingView floating)
					{
						excessiveFloatings.remove(floating);
					}

					@Override
					public IMeasureContext getContext()
					{
						return context;
					}

					@Override
					public Set<IViewElement> getFinishedLeaves()
					{
						return finishedLeaves;
					}

					@Override
					public boolean isOnPage(IViewElement view)
					{
						return isOnPage.containsKey(view);
					}

					@Override
					public void addFinishedCompound(ICompoundViewElement<?> compound)
					{
						finishedCompounds.add(compound);						
					}
				}
			);
			pages.put(i, page);
		}
		return page;
	}


	/**
	 * Used to shrink tables or Strings with large hanging words.
	 */
	private void maybeFixHorizontalOverflows(double contWidth, ICompoundViewElement<?> compoundView)
	{
		// The compound's horizontal margins are subtracted before its children are checked, so
		// nested containers are tested against narrower widths.
		Insets insets = ViewElement.getMarginInsets(compoundView, context);
		contWidth -= insets.getWidth();
		for (IViewElement child : compoundView)
		{
			// Paragraphs, tables, drawings and displayed math are shrunk as units. Other compounds
			// are searched recursively, and other leaves are left unchanged.
			if (child instanceof ParagraphView || child instanceof TableView
				|| child instanceof DrawingView || child instanceof DisplayedMathView)
				maybeFixHorizontalOverflow(contWidth, child);
			else
			{
				if (child instanceof ICompoundViewElement<?>)
					maybeFixHorizontalOverflows(contWidth, (ICompoundViewElement<?>) child);
			}
		}
		
	}

	private void maybeFixHorizontalOverflow(double mirror, IViewElement view)
	{
		// The tiny factor absorbs rounding, so a view exactly as wide as the area is not shrunk.
		if (view.getSize().getWidth() < mirror * 1.0000000001) return;

		// Reuses an existing custom style so that the font size is added alongside the values it
		// already holds.
		MutableStyle style = view.getCustomStyle();
		if (style == null)
		{
			style = new MutableStyle();
			view.setCustomStyle(style);
		}
		fixHorizontalOverflow(mirror, view, style, 0, 1);
	}

	/**
	 * Recursively bisects the fontSize style value between low and hi, restyling and remeasuring
	 * the view at each mid point. A fitting mid raises low, and an overflowing mid lowers hi. Once
	 * the range is below 0.001, the size is set to low, which is the largest value known to fit,
	 * or 0 if none did. Example: 0.5 fits, so 0.5 to 1 is tried next.
	 */
	private void fixHorizontalOverflow(double mirror, IViewElement view, MutableStyle style, float low, float hi 
	)
	{
		float mid = (low + hi) / 2;
		style.putValue("fontSize", new Float(mid));
		ViewElement.updateAfterStyleChange(context, view);
		if (hi - low < 0.001F)
		{
			style.putValue("fontSize", new Float(low));
			ViewElement.updateAfterStyleChange(context, view);
		} else if (view.getSize().getWidth() < mirror * 1.0000000001)
			fixHorizontalOverflow(mirror, view, style, mid, hi);
		else fixHorizontalOverflow(mirror, view, style, low, mid);
	}

	/**
	 * Returns the absolute top of the next unplaced printable leaf under the view. It returns
	 * MAX_VALUE for invisible or non-printable views, and NaN for finished leaves, excessive
	 * floatings and compounds with nothing left.
	 */
	double determinePageTop(IViewElement view)
	{
		if (!view.isVisible(context)) return Double.MAX_VALUE;
		if (excessiveFloatings.contains(view))
			return Double.NaN;
		if (view.canSpanPages(context)) {
			ICompoundViewElement<?> compound = (ICompoundViewElement<?>) view;
			double top = Double.MAX_VALUE;
			// If the first child cannot span pages, every child is scanned and the minimum top is
			// kept. Otherwise the scan stops at the first child that gives a top other than
			// MAX_VALUE.
			boolean isButLeaf = compound.getChildCount() > 0 && !compound.getChild(0).canSpanPages(context);
			for (int i = 0; i < compound.getChildCount(); i++)
			{
				double childTop = determinePageTop(compound.getChild(i));
				if (!Double.isNaN(childTop))
				{
					top = Math.min(top, childTop);
					if (!isButLeaf && top != Double.MAX_VALUE)
						return top;
				}
			}
			// A compound whose children are all invisible, non-printable or finished reports NaN,
			// meaning there is nothing left to place.
			if (top == Double.MAX_VALUE)
				top = Double.NaN;
			return top;
		}
		if (finishedLeaves.contains(view))
			return Double.NaN;
		if (view.isPrintable(context))
			return ViewElement.getAbsoluteBounds(view).getTop();
		return Double.MAX_VALUE;
	}

	public void printPageBackground(Graphics2D graphics, PageFormat page, int pageIndex)
	{
		// Delegates to the supplied painter, or to the default one set up in the constructor.
		painter.paintPageBackground(graphics, page, pageIndex);
	}

}
