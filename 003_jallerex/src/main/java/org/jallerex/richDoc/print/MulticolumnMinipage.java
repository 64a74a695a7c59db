/*
 * Column-sized page used while laying out a multicolumn element; each one covers the band from top
 * to top plus height. Building one with a predecessor links the two into a chain. Fit queries look
 * back through earlier columns, and appendElements copies this column's recorded fits into the
 * real page. Operations a column cannot host, such as reserving room, nested multicolumn areas or
 * a mirror, throw UnsupportedOperationException.
 */
package org.jallerex.richDoc.print;

import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.DoubleRange;

class MulticolumnMinipage extends PrintPageBase {
    double top;
    private double height;
    private MulticolumnMinipage prevPage, nextPage;

    DoubleRange getYRange() {
        return new DoubleRange(top, top + height);
    }

    public MulticolumnMinipage getNextPage() {
        return nextPage;
    }

    public MulticolumnMinipage(double top, double height,
            MulticolumnMinipage prevPage) {
        this.top = top;
        this.height = height;
        this.prevPage = prevPage;
        if (prevPage != null) {
            prevPage.nextPage = this;
        }
    }

    @Override
    public double getBottom() {
        return top + height;
    }

    @Override
    public double getTop() {
        return top;
    }

    @Override
    public double getFloatingHeight() {
        return 0;
    }

    @Override
    public void reserveRoom(double top, double height) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addMulticolumn(RichViewPrinter.MultiColumnArea area) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle getMirror() {
        throw new UnsupportedOperationException();
    }

    /**
     * An element counts as placed if this column or any earlier column in the chain recorded it,
     * so determinePageTop on a later column finds the first leaf not yet taken by any column.
     */
    @Override
    public boolean isLeafFit(IViewElement elem) {
        return super.isLeafFit(elem)
                || (prevPage != null && prevPage.isLeafFit(elem));
    }

    @Override
    public boolean isPartialFit(IViewElement elem) {
        return super.isPartialFit(elem)
                || (prevPage != null && prevPage.isPartialFit(elem));
    }

    /**
     * Only this column's own fits are copied; the caller walks the chain with getNextPage to copy
     * every column.
     */
    void appendElements(IPage dest) {
        for (ICompoundViewElement<?> x : compoundFits) {
            dest.registerCompoundFit(x);
        }
        for (ICompoundViewElement<?> x : compoundPartialFits) {
            dest.registerPartialFit(x);
        }
        for (IViewElement x : leafFits) {
            dest.registerLeafFit(x);
        }
    }
}
