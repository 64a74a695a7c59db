/*
 * Presents another book's pages in reverse order, caching the inner page count on first use, so
 * later changes in the inner book's size are not seen.
 */
package org.jallerex.utils.printing;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

public class ReversePageable implements Pageable {
	// m Construction
	
	public ReversePageable(Pageable innerBook) {
		super();
		this.innerBook = innerBook;
	}

	// m Ivars
	
	private Pageable innerBook;
	private Integer numberOfPages;
	
	// m Queries
	
	public int getNumberOfPages() {
		if (numberOfPages == null)
			numberOfPages = innerBook.getNumberOfPages();
		return numberOfPages;
	}
	
	public PageFormat getPageFormat(int pageIndex)
		throws IndexOutOfBoundsException {
		return innerBook.getPageFormat(getInnerIndex(pageIndex));
	}

	private int getInnerIndex(int pageIndex) {
		// With 5 pages, outer index 0 maps to 4 and outer index 4 maps to 0.
		return getNumberOfPages() - pageIndex - 1;
	}
	
	public Printable getPrintable(int outerIndex)
		throws IndexOutOfBoundsException {
		return innerBook.getPrintable(getInnerIndex(outerIndex));
	}

}
