/*
 * Callbacks that report printing stages: pages laid out with their total count, pages being
 * flushed and flushed, and the linear view being calculated.
 */
package org.jallerex.richDoc.print;

public interface IRichViewPrinterProgressListener {
    /**
     * Page layout done.
     * 
     * @param totalPageCount
     */
    public void pageLayedOut(int totalPageCount);

    public void flushingPages();

    public void pagesFlushed();

    public void calculatingLinearView();
}
