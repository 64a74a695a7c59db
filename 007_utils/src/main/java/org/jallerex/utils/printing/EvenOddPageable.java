package org.jallerex.utils.printing;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * Pageable that returns only the even or odd pages of an inner pageable obj.
 * 
 */

public class EvenOddPageable implements Pageable {

    /** whether the book includes the odd or the even pages. */
    private boolean odd;

    /** the inner book. */
    private Pageable innerBook;

    /**
     * c'tor.
     * 
     * @param odd
     *            odd or even.
     * @param innerBook
     *            the inner book.
     */
    public EvenOddPageable(final boolean odd, final Pageable innerBook) {
        // Odd and even refer to 1-based page numbers, so odd pages are inner indices 0, 2, 4 and
        // so on.
        this.odd = odd;
        this.innerBook = innerBook;
    }

    @Override
    public int getNumberOfPages() {
        // Example: with 5 inner pages, odd gives (5+1)/2 = 3 pages and even gives 5/2 = 2 pages.
        return (innerBook.getNumberOfPages() + (odd ? 1 : 0)) / 2;
    }

    @Override
    public PageFormat getPageFormat(final int pageIndex) throws IndexOutOfBoundsException {
        return innerBook.getPageFormat(getInnerIndex(pageIndex));
    }

    /**
     * get the index of the page in the inner book.
     * 
     * @param pageIndex
     *            the index in the outer printer.
     * 
     * @return the page index in the inner printer.
     */
    private int getInnerIndex(final int pageIndex) {
        // Example: outer index 2 maps to inner index 4 for odd pages and 5 for even pages.
        return pageIndex * 2 + (!odd ? 1 : 0);
    }

    @Override
    public Printable getPrintable(final int outerIndex) throws IndexOutOfBoundsException {
        return innerBook.getPrintable(getInnerIndex(outerIndex));
    }

}
