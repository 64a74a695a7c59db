/*
 * Presents a window onto another book's pages. The page count is the number of inner indexes the
 * range contains, computed on first call and then cached. Outer page i maps to inner page
 * max(from, 0) + i.
 */
package org.jallerex.utils.printing;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import org.jallerex.utils.lang.IntRange;

public class RangePageable implements Pageable {

	// m Construction
	
	public RangePageable(IntRange range, Pageable innerBook) {
		super();
		this.range = range;
		this.innerBook = innerBook;
	}

	// m Ivars
	
	private Pageable innerBook;
	private IntRange range;
	private Integer numberOfPages;
	
	// m Queries
	
	public int getNumberOfPages() {
		if (numberOfPages == null) {
			numberOfPages = 0;
			for (int i = 0; i < innerBook.getNumberOfPages(); i++)
				if (range.contains(i))
					numberOfPages++;
		}
		return numberOfPages;
	}
	
	public PageFormat getPageFormat(int pageIndex)
		throws IndexOutOfBoundsException {
		return innerBook.getPageFormat(getInnerIndex(pageIndex));
	}

	private int getInnerIndex(int pageIndex) {
		// With a range starting at 2, outer page 0 is inner page 2; a negative start counts from
		// 0.
		return Math.max(range.getFrom(), 0) + pageIndex;
	}
	
	public Printable getPrintable(int outerIndex)
		throws IndexOutOfBoundsException {
		return innerBook.getPrintable(getInnerIndex(outerIndex));
	}

}
