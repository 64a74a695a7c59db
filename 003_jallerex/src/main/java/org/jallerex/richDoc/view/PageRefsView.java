/*
 * Renders a list of page references inside a paragraph by inserting plain word and space views as
 * siblings right after itself, while the element itself measures to zero size and draws nothing.
 * During preLayout it resolves the model's targets to page numbers through the measure context,
 * once, and collapses runs of three or more consecutive numeric pages into dash ranges. It then
 * removes the siblings it inserted on an earlier pass, recognized by their "pages" fragment style
 * parent, before inserting fresh ones. getContent and getPageMap expose those siblings and the
 * label-to-target map.
 */
package org.jallerex.richDoc.view;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.PageRefs;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.BooleanGauge;

public class PageRefsView extends InlineViewElement {

	/**
	 * Maps each displayed label, a page number or a range such as "3–5", to the target id of its
	 * first page; null until the first preLayout.
	 */
	private Map<String, String> pages;

	public PageRefsView(PageRefs contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent);
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void draw(Point location, DrawContext context) {
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}
	
	@Override
	public Size measure(IMeasureContext context) {
		size = Size.ZERO;
		return size;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}

	@Override
	public PageRefs getModel() {
		return (PageRefs)super.getModel();
	}

	private static class NumberComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			String n1 = getNumber(o1);
			String n2 = getNumber(o2);
			if (n1 != null && n2 != null) {
				return Integer.parseInt(n1) - Integer.parseInt(n2);
			} else {
				return o1.compareTo(o2);
			}
		}

		private String getNumber(String s) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\u2013' && i > 0) {
					return s.substring(0, i);
				} else if (!Character.isDigit(c)) {
					return null;
				}
			}
			return s;
		}
	}

	private interface PageProcessor {
		void processPage(String page);
	}

	public int compare(String o1, String o2) {
		return 0;
	}

	@Override
	public void preLayout(IMeasureContext context) {
		// Computed once; later calls reuse the cached labels.
		if (pages == null) {
			pages = getPages(context);
		}
		ParagraphView para = (ParagraphView)getParent();
		ParagraphFragmentView frag = new ParagraphFragmentView(new ParagraphFragment("pages", para.getModel()), para, null);
		
		int index = para.indexOf(this) + 1;

		// Removing at the same index works because later children shift down; this clears text
		// left by an earlier preLayout before reinserting.
		while (index < para.getChildCount() && isAutoText(para.getChild(index))) {
			para.removeChild(index);
		}

		BooleanGauge first = new BooleanGauge(true);
		// Labels come out in the order the targets were listed, not sorted; for labels 3 and 7 the
		// inserted sequence is Word "3", Word ",", Space, Word "7".
		for (String page : pages.keySet()) {
			if (!first.reset()) {
				index = add(para, frag, index, new Word(","));
				index = add(para, frag, index, new Space(true));
			}
			index = add(para, frag, index, new Word(page));
		}
	}
	
	public Map<String, String> getPageMap() {
		return pages;
	}
	
	public IViewElement[] getContent() {
		ArrayList<IViewElement> list = new ArrayList<IViewElement>();
		ParagraphView para = (ParagraphView)getParent();
		int index = para.indexOf(this) + 1;
		while (index < para.getChildCount() && isAutoText(para.getChild(index))) {
			list.add(para.getChild(index++));
		}
		return list.toArray(new IViewElement[list.size()]);
	}
	
	private boolean isAutoText(IInlineViewElement child) {
		// Matches the "pages" tag of the fragment built in preLayout, which add sets as the style
		// parent of every inserted view.
		return child.getStyleParent() instanceof ParagraphFragmentView && child.getStyleParent().getModel().getTagName().equals("pages"); 
	}
	
	/**
	 * Returns the next insertion index so successive calls keep the elements in order.
	 */
	private int add(ParagraphView para, ParagraphFragmentView frag, int index, IInlineElement element) {
		IInlineViewElement view = (IInlineViewElement)element.createView(para, new Styles());
		view.setStyleParent(frag);
		para.addChild(index, view);
		return index + 1;
	}
	
	// Collects the page numbers of all targets and merges runs of consecutive pages into ranges.
	private Map<String, String> getPages(IMeasureContext context) {
		LinkedHashMap<String, String> pages = new LinkedHashMap<String, String>();

		for (String id : getModel().getTargets()) {
			String number = context.getPageNumber(id);
			// Targets with no page number are skipped, and for a page hit by several targets only
			// the first id is kept.
			if (number != null) {
				if (!pages.containsKey(number)) {
					pages.put(number, id);
				}
			}
		}

		final LinkedHashMap<String, String> consolidatedPages = new LinkedHashMap<String, String>();

		// Walks the pages in order, extending the current run while each page is one more than the
		// previous and flushing it when the run breaks. A run of one or two pages is stored as
		// separate labels, and longer runs become start–end. For 3, 4, 5, 8: 4 and 5 extend the
		// run, 8 flushes "3–5" mapped to the id of 3, and the final flush stores "8".
		PageProcessor pageProcessor = new PageProcessor() {
			String prevStart = null;
			String prevEnd = null;

			@Override
			public void processPage(String page) {
				if (isSuccessor(page, prevEnd)) {
					prevEnd = page;
				} else {
					if (prevStart != null) {
						if (isSuccessor(prevEnd, prevStart) || prevEnd.equals(prevStart)) {
							consolidatedPages.put(prevStart, pages.get(prevStart));
							if (!prevEnd.equals(prevStart)) {
								consolidatedPages.put(prevEnd, pages.get(prevEnd));
							}
						} else {
							consolidatedPages.put(prevStart + "\u2013" + prevEnd, pages.get(prevStart));
						}
					}
					prevStart = page;
					prevEnd = page;
				}
			}

			private boolean isSuccessor(String succ, String value) {
				if (succ == null || value == null) {
					return false;
				} else if (isNumber(succ) && isNumber(value)) {
					// Non-numeric labels never join a run.
					return Integer.parseInt(succ) - Integer.parseInt(value) == 1;					
				} else {
					return false;
				}
			}

			private boolean isNumber(String s) {
				if (s.length() == 0) {
					return false;
				} else {
					for (int i = 0; i < s.length(); i++) {
						if (!Character.isDigit(s.charAt(i))) {
							return false;
						}
					}
					return true;
				}
			}
		};

		for (String page : pages.keySet()) {
			pageProcessor.processPage(page); 
		}
		// An empty string is never a successor, so this call flushes the last pending run.
		pageProcessor.processPage("");

		return consolidatedPages;
	}
}
