/*
 * Page abstraction that layout code fills: it exposes the vertical band a page covers, records
 * which compound and leaf view elements fit on it wholly or partly, and takes reserved room and
 * multicolumn areas.
 */
package org.jallerex.richDoc.print;

import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Rectangle;

interface IPage {
    public void registerPartialFit(ICompoundViewElement<?> elem);

    void registerCompoundFit(ICompoundViewElement<?> elem);

    double getBottom();

    double getTop();

    double getFloatingHeight();

    void reserveRoom(double top, double height);

    void registerLeafFit(IViewElement elem);

    boolean isLeafFit(IViewElement elem);

    public boolean isPartialFit(IViewElement elem);

    void addMulticolumn(RichViewPrinter.MultiColumnArea area);

    public Rectangle getMirror();
}
