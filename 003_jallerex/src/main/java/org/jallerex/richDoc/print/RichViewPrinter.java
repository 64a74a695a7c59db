/*
 * Turns a RichView's document into a printable Pageable. It builds a fresh view tree with the
 * given styles, lays it out into a Book through DocumentLayoutProcessor, can shrink the font scale
 * until everything fits one page, and passes the result through an optional PrintTransformer. When
 * a pageMap is given, each layout pass records link targets, link and URI sources and page
 * references, with page numbers shifted by firstPage. The pageable then goes to a PrinterJob, a
 * FilePrinterJob or a preview frame. Setters must be called before createPageable, because layout
 * reads their fields at that point.
 */
package org.jallerex.richDoc.print;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.jallerex.richDoc.PrintTransformer;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.PageRefs;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.PageRefsView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.ViewStyleElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.printing.BookFactory;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.printing.FilePrinterJob;
import org.jallerex.utils.printing.Orientation;
import org.jallerex.utils.printing.PaperSize;
import org.jallerex.utils.swing.MyFrame;

/**
 * Takes a Rich View and creates a Book out of it.
 * 
 * It creates its own view hierarchy from the document. It will produce the
 * book and, if given, updates the corresponding ElementPageMap with link
 * target placement information.
 * 
 */
public class RichViewPrinter {

	static final boolean DRAW_PRINTABLE_AREA = false;
	static final boolean DRAW_LINEAR_VIEW = false;

	/**
	 * Receives link placement after each layout pass; when null, updatePageMap is skipped
	 * entirely.
	 */
	private ElementPageMap pageMap;
	private RichView.StyleCategory category = RichView.StyleCategory.PRINT;
	private ElementPageMap oldPageMap;
    /**
     * Replaced by a new Book on every layout pass, so only the last pass's pages survive.
     */
    private Book book;
    private Pageable pageable;
    private IViewElement rootView;
	protected PrinterJob job;
	protected Document document;
	private IStyles styles;

	public RichViewPrinter(RichView richView, IStyles styles, boolean auto,
			PrintTransformer transformer) {
		this(richView, styles, auto, null, null, transformer);
	}

	public RichViewPrinter(RichView richView, IStyles styles, boolean auto) {
		this(richView, styles, auto, null, null, null);
	}

	public RichViewPrinter(RichView richView, IStyles styles,
			RichView.StyleCategory cat, boolean auto, ElementPageMap oldPageMap,
			ElementPageMap pageMap) {
		this(richView, styles, auto, oldPageMap, pageMap, null);
		// The delegated constructor leaves category at PRINT, so the requested category is applied
		// afterwards.
		this.category = cat;
	}

	public RichViewPrinter(RichView richView, IStyles styles, boolean auto,
			ElementPageMap oldPageMap, ElementPageMap pageMap, PrintTransformer transformer) {
		this.richView = richView;
		// The document is captured once here, and the printing methods read this field rather than
		// asking richView again.
		this.document = richView.getDocument();
		this.styles = styles;
		this.auto = auto;
		this.oldPageMap = oldPageMap;
		this.pageMap = pageMap;
		this.transformer = transformer;

		book = new Book();
		// Used both for printing and as the source of the default page format in getPageFormat.
		job = PrinterJob.getPrinterJob();
	}

	private ElementPageMap getPreviousPageMap() {
	    // Falls back to the current map when no previous one was supplied.
	    return oldPageMap != null ? oldPageMap : pageMap;
    }

	static class MultiColumnArea implements Comparable<MultiColumnArea> {
		DoubleRange yRange;
		double xOffset;

		@Override
		public int compareTo(MultiColumnArea o) {
			// Orders areas by where their y range starts: starts of 10 and 25 give signum(-15) =
			// -1, so the first sorts earlier.
			return MathUtils.signum(yRange.getFrom() - o.yRange.getFrom());
		}

		public MultiColumnArea(DoubleRange range, double offset) {
			yRange = range;
			xOffset = offset;
        }

		@Override
        public String toString() {
			return yRange.toString() + " -> " + xOffset;
	    }
	}

	/**
	 * Numbers each FloatingView in the order the depth-first walk in createFloatingDictionary
	 * meets it.
	 */
	private Hashtable<FloatingView,Integer> floatingDictionary = new Hashtable<FloatingView,Integer>();
	private boolean auto;
	protected RichView richView;
	static final float EPS = 1e-3f;
	private DocumentLayoutProcessor processor;
	private ElementPageMap.Domain domain;
	private PrintTransformer transformer;
	private BackgroundPainter painter;
	private int firstPage;
	private IRichViewPrinterProgressListener listener;

	private PageFormat pageFormat;

	public void setBackgroundPainter(BackgroundPainter painter) {
		this.painter = painter;
    }

	public void print() throws PrinterException {
		Pageable book = createPageable();
		job.setPageable(book);
		if (document.getTitleMarkup() != null) {
			job.setJobName(document.getTitleMarkup());
		}
		// With auto set the dialog is skipped; otherwise a cancelled dialog prints nothing.
		if (auto || job.printDialog()) {
			job.print();
		}
	}

	public void setFirstPage(int firstPage) {
	    this.firstPage = firstPage;
    }

	/**
	 * Prints the document through a file printer job.
	 *
	 * @param factory
	 *            The output stream factory
	 * @param firstPage
	 *            The first page number
	 * @param jobId
	 * @return The page reported by the file printer job
	 * @throws PrinterException
	 */
	public int printToFile(IOutputStreamFactory factory, int firstPage, String jobId) throws PrinterException {
		// Stored before layout so that the processor and the page map number pages from this
		// value.
		this.firstPage = firstPage;
		Pageable book = createPageable();
		FilePrinterJob fileJob = new FilePrinterJob(job, factory, firstPage, jobId, document.getTitleMarkup());
		fileJob.setPageable(book);
		LoggerUtils.fine(getClass(), "Flushing pages...");
		if (listener != null) {
			listener.flushingPages();
		}
		fileJob.print();
		// The listener is optional, so both notifications are skipped when none is set.
		if (listener != null) {
			listener.pagesFlushed();
		}
		LoggerUtils.fine(getClass(), "Done.");

		return fileJob.getPage();
	}

	/**
	 * Prints the document into a zip file.
	 * 
	 * @param file The output file
	 * @throws PrinterException
	 * @throws IOException
	 */
	public void printToFile(File file) throws PrinterException, IOException {
		ZipOutputStreamFactory factory = null;
		try {
			factory = new ZipOutputStreamFactory(file);
			// Starts numbering at page 0 and passes no job id.
			printToFile(factory, 0, null);
		} finally {
			// The factory is closed even when printing throws; the null check covers a constructor
			// that failed.
			if (factory != null) {
				factory.close();
			}
		}
    }

	/**
	 * Creates pageables for a rich view using a fresh printer.
	 * 
	 */
	private static class BookFactoryImpl implements BookFactory {
		private RichView richView;
		private IStyles styles;
		private PrintTransformer transformer;

		public BookFactoryImpl(RichView richView, IStyles styles, PrintTransformer transformer) {
			this.richView = richView;
			this.styles = styles;
			this.transformer = transformer;
		}

		public Pageable createPageable() {
			// A new printer per call keeps books and layout state separate between pageables; it
			// uses no page maps and never shows a dialog.
			RichViewPrinter printer = new RichViewPrinter(richView, styles, false, null, null, transformer);
			return printer.createPageable();
		}

		public String getTitle() {
			return richView.getDocument().getTitleMarkup();
        }
	}

	/**
	 * A separate subclass gives the preview frame its own class key for the OptionsCache lookups
	 * in printPreview.
	 */
	static private class PreviewFrame extends MyFrame {

	}

	/**
	 * Create a full page preview.
	 * 
	 */
	public Frame printPreview() {
		final PreviewFrame frame = new PreviewFrame();
		frame.setTitle(document.getTitleMarkup() + ": Print Preview");
		RichViewPreviewComponent preview = new RichViewPreviewComponent(richView, 0);
		preview.setPageable(createPageable(), pageMap);
		frame.getContentPane().add(preview);
		frame.addWindowStateListener(new WindowAdapter() {
			@Override
			public void windowStateChanged(WindowEvent e) {
				// A maximized frame drops its decorations. AWT allows setUndecorated only on a
				// frame that isn't displayable, hence dispose, change, then show again.
				boolean shouldBeUndecorated = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
				if (frame.isUndecorated() != shouldBeUndecorated) {
					frame.dispose();
					frame.setUndecorated(shouldBeUndecorated);
					frame.setVisible(true);
				}
			}
		});
		// Applied before the first setVisible, while the frame can still change its decoration.
		if ("true".equals(OptionsCache.get(frame.getClass(), "maximized"))) {
			frame.setUndecorated(true);
		}
		// pack only sizes the frame when no saved bounds were restored.
		if (!OptionsCache.restoreFrameState(frame)) {
			frame.pack();
		}
		frame.setVisible(true);
		frame.addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent e) {
				OptionsCache.saveFrameState(frame);
			}
		});
		return frame;
	}

	public Pageable createPageable() {
		pageable = createBookImpl();
		if (transformer != null) {
			// The transformer receives the format of page 0 along with the whole pageable.
			pageable = transformer.transformPrint(pageable, pageable.getPageFormat(0));
		}
		return pageable;
	}

	private Pageable createBookImpl() {
		// Each call builds a new view tree, so layout never reuses views from an earlier call.
		this.rootView = document.createView(styles);
		layoutPages();
		return book;
	}

	private void createFloatingDictionary(IViewElement view) {
		if (view instanceof FloatingView) {
			// The value is the number of entries so far, so the first floating view gets 0 and the
			// next 1. Children of a floating view are not visited.
			floatingDictionary.put((FloatingView)view, floatingDictionary.size());
		} else if (view.canSpanPages(null)) {
			ICompoundViewElement<?> compound = (ICompoundViewElement<?>)view;
			for (int i = 0; i < compound.getChildCount(); i++) {
				createFloatingDictionary(compound.getChild(i));
			}
		}
	}

	@SuppressWarnings("unused")
    private boolean before(FloatingView v1, FloatingView v2) {
		// True when v1 was met earlier than v2 in the walk.
		return floatingDictionary.get(v1) < floatingDictionary.get(v2);
	}

	private void layoutPages() {
		PageFormat pageFormat = getPageFormat();
		rootView.setLocation(Point.ZERO);
		createFloatingDictionary(rootView);
		double pageFitScale = 1.0;
		double pageFitCorrection = 0.50d;
		double pageFitPrecision = 0.01d;
		boolean pageFits;
		// Lays out repeatedly, bisecting the scale until the content fits one page
		do {
    		// A fresh book and cleared layout and style caches keep the previous pass's pages and
    		// sizes from leaking into this one.
    		book = new Book();
    		rootView.invalidateLayout();
    		rootView.invalidateStyleCache(styles);
    		// The current scale is applied as a fontSize custom style on the root view.
    		rootView.setCustomStyle(new MutableStyle(new StyleValue("fontSize", Float.valueOf((float)pageFitScale))));
    		this.processor = new DocumentLayoutProcessor(rootView, book, pageFormat, styles, listener,
    	            firstPage, richView, oldPageMap, pageMap, category, userValues, painter).layoutPages();
    		if (pageMap != null) {
    		    // The map is rewritten on every pass, so it ends up describing the last layout.
    		    updatePageMap();
    		}
    		try {
				processor.processPendingFloatings();
			} catch (Exception e) {
				// Checked exceptions from floating processing are rethrown wrapped.
				throw Exceptions.wrap(e);
			}
    		// Only exactly one page counts as a fit.
    		pageFits = processor.getPageCount() == 1;
    		// Below minPageFitScale (default 0.5) the pass is accepted as fitting, which ends the
    		// search once the step is small.
    		if (pageFitScale < minPageFitScale) {
    			pageFits = true;
    		}
    		if (pageFitScale == 1 && pageFits) {
    			break;
    		}
    		if (pageFits) {
    			pageFitScale += pageFitCorrection;
    		} else {
    			// Once the step has dropped below precision it is doubled on failure, so the scale
    			// still moves down clearly: a 0.0078 step removes 0.0156.
    			pageFitScale -= pageFitCorrection < pageFitPrecision ? pageFitCorrection * 2 : pageFitCorrection;
    		}
    		// Steps run 0.5, 0.25, 0.125, and so on. Without forcePageFit the loop runs only once;
    		// with it, the loop stops only after a fitting pass once the step is 0.01 or less.
    		// Example: 1.0 fails, 0.5 fits, 0.75 is tried next.
    		pageFitCorrection /= 2.0;
		} while (forcePageFit && (pageFitCorrection > pageFitPrecision || !pageFits));
	}

	protected PageFormat getPageFormat() {
		// An explicitly set format wins; otherwise the job's default page is used.
		return pageFormat != null ? pageFormat : job.defaultPage();
    }

	private void updatePageMap() {
		// Link targets, link sources and URI sources are all registered under the root section's
		// ID through this domain.
		String fileId = document.getRootSection().getID();
		// Targets record the page index plus firstPage and a y offset measured from the top of the
		// printable area, where the page draws them: in the body, or in the floating area above
		// it.
		domain = pageMap.createPrintDomain(fileId, firstPage);
        for (IStyleElement element : document.getRootSection().getStyleElements()) {
			if (element instanceof PageRefs) {
				for (String id : ((PageRefs)element).getTargets()) {
					updatePageRefs((PageRefs)element, fileId, id);
				}
			}
			if (element.hasID()) {
				IViewStyleElement styleView = StyleElement.locateStyleView(element, this.rootView);
				IViewElement view = null;
				if (styleView instanceof IViewElement) {
					view = (IViewElement)styleView;
				} else {
					// For a style view that isn't itself a view, its first content view stands in;
					// with empty content no target is registered.
					IViewElement[] c = ViewStyleElement.getContent(styleView);
					if (c.length > 0) {
						view = c[0];
					}
				}
				if (view != null) {
					WordViewBase wordView = ViewElement.findFirstWord(view);
					// The first word's position is used when one exists, otherwise the element's
					// own view.
					IViewElement innerView = wordView != null ? wordView : view;
					int pageIndex = processor.getPageIndex(innerView);
					PrintPage page = processor.getPage(pageIndex);
					double top = ViewElement.getAbsoluteBounds(innerView).getTop();
					pageMap.registerLinkTarget(domain, element.getID(), pageIndex + firstPage,
							top + page.getOffset(top).getDy() - page.getMirror().getTop(),
							view.getModel().getHyperlinkText(true, null, null));
				}
			}
			if (element instanceof HyperLink) {
				IViewStyleElement styleView = StyleElement.locateStyleView(element, this.rootView);
				IViewElement[] c = ViewStyleElement.getContent(styleView);
				Object target = ((HyperLink)element).getTarget();
				// The target ID comes from a style element or an IdProvider; any other target
				// yields null and no source is registered.
				String id = target instanceof IStyleElement ? ((IStyleElement)target).getID()
						: target instanceof IdProvider ? ((IdProvider)target).getID() : null;
				if (id != null) {
					registerLinkSource(c, id);
				}
			}
			if (element instanceof UriRef) {
				IViewStyleElement styleView = StyleElement.locateStyleView(element, this.rootView);
				IViewElement[] c = ViewStyleElement.getContent(styleView);
				registerUriSource(c, ((UriRef)element).getUri());
			}
		}
		// The count includes the offset: 3 laid-out pages starting at firstPage 5 give 8.
		pageMap.setPageCount(processor.getPageCount() + firstPage);
	}

	private void updatePageRefs(PageRefs element, String fileId, String id) {
		PageRefsView pageRefsView = (PageRefsView)StyleElement.locateStyleView(element, this.rootView);
		IViewElement[] c = pageRefsView.getContent();
		Map<String,String> map = pageRefsView.getPageMap();
		for (IViewElement v : c) {
			// Each content view's text is looked up in the view's page map; only views that
			// resolve to a target ID are registered.
			String targetId = map.get(v.toString());
			if (targetId != null) {
				Rectangle b = ViewElement.getAbsoluteBounds(v);
				int pageIndex = processor.getPageIndex(v);
				PrintPage page = processor.getPage(pageIndex);
				// The bounds are shifted by the page's offset at their top before registration.
				pageMap.registerPageLinkSource(domain, targetId, pageIndex + firstPage, b.offset(page.getOffset(b.getTop())));
			}
		}
	}

	private void registerLinkSource(IViewElement[] c, String targetId) {
		// Page and starting bounds come from the first content view, so c must hold at least one
		// view.
		Rectangle rect = ViewElement.getAbsoluteBounds(c[0]);
		int pageIndex = processor.getPageIndex(c[0]);
		PrintPage page = processor.getPage(pageIndex);
		for (IViewElement v : c) {
			Rectangle b = ViewElement.getAbsoluteBounds(v);
			// Only pieces at or right of the current right edge are merged. Pieces at x 10-40 and
			// 40-70 join into 10-70, while a wrapped piece at 0-30 on the next line is left out.
			if (b.getLeft() >= rect.getRight()) {
				rect = rect.union(b);
			}
		}
		pageMap.registerTextLinkSource(domain, targetId, pageIndex + firstPage, rect.offset(page.getOffset(rect.getTop())));
	}

	private void registerUriSource(IViewElement[] c, String uri) {
		// Merges the pieces by the same rule as registerLinkSource, then records the URI instead
		// of a target ID.
		Rectangle rect = ViewElement.getAbsoluteBounds(c[0]);
		int pageIndex = processor.getPageIndex(c[0]);
		PrintPage page = processor.getPage(pageIndex);
		for (IViewElement v : c) {
			Rectangle b = ViewElement.getAbsoluteBounds(v);
			if (b.getLeft() >= rect.getRight()) {
				rect = rect.union(b);
			}
		}
		pageMap.registerUriSource(domain, uri, pageIndex + firstPage, rect.offset(page.getOffset(rect.getTop())));
	}

	public void setForcePageFit(boolean forcePageFit) {
	    this.forcePageFit = forcePageFit;
    }

	public void setMinPageFitScale(double minPageFitScale) {
		this.minPageFitScale = minPageFitScale;
	}

	private boolean forcePageFit;
	private double minPageFitScale = 0.5;

	public void setProgressListener(IRichViewPrinterProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the page format to use; if null the job's default page is used.
	 * 
	 * @param pageFormat The page format to use or null
	 */
	public void setPageFormat(PageFormat pageFormat) {
		this.pageFormat = pageFormat;
    }

	/**
	 * Sets an A4 page format with the profile's orientation and margins.
	 *
	 * @param profile
	 *            The profile providing orientation and margins
	 */
	public void setProfile(ProfileBase profile) {
		// Orientation defaults to portrait and each margin to 72 points, one inch in Java print
		// units.
		Orientation orientation = profile.getValue("orientation",
				Orientation.portrait);
		Paper paper = PaperSize.A4.getPaper();

		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		if (orientation == Orientation.landscape) {
			// For landscape, the A4 landscape format replaces the portrait one, and the margined
			// paper is then set on it below.
			pageFormat = PaperSize.A4.getLandscape();
		}
		Insets paperInsets = new Insets(profile.getValue("marginLeft", 72.0f)
				.floatValue(), profile.getValue("marginTop", 72.0f)
				.floatValue(), profile.getValue("marginRight", 72.0f)
				.floatValue(), profile.getValue("marginBottom", 72.0f)
				.floatValue());
		paper.setImageableArea(paperInsets.getLeft(), paperInsets.getTop(),
				paper.getWidth() - paperInsets.getWidth(),
				paper.getHeight() - paperInsets.getHeight());
		// PageFormat keeps a copy of the paper, so set it again after changing the margins
		pageFormat.setPaper(paper);
		setPageFormat(pageFormat);
	}

	public Object putUserValue(Object key, Object value) {
	    // Returns the value previously stored under the key, or null.
	    return userValues.put(key, value);
    }

	public Object getUserValue(Object key) {
	    return userValues.get(key);
	}

	/**
	 * Handed to every DocumentLayoutProcessor created in layoutPages, so values must be put before
	 * createPageable.
	 */
	HashMap<Object,Object> userValues = new HashMap<Object,Object>();
}
