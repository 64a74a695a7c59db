/*
 * Decides which view elements go on a page. layoutPage takes the page top from the parent's
 * determinePageTop, handles a page whose floatings leave a negative height, then walks the view
 * tree with determineFittingLeaves and finishes the page against the next one. The walk records
 * leaves, whole compounds and partly fitting compounds on the page, and an overrunning floating
 * view may move to the next page. Multicolumn compounds are laid out in chains of column minipages
 * whose height is found by bisection, and then their fits and column offsets are copied to the
 * page. Elements the parent holds as finished or excessive are skipped.
 */
package org.jallerex.richDoc.print;

import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.Exceptions;

class PageLayoutProcessor {
    DocumentLayoutProcessor parent;

    PageLayoutProcessor(DocumentLayoutProcessor parent) {
        this.parent = parent;
    }

    /**
     * Returns false only when the parent's determinePageTop yields NaN; otherwise the page is laid
     * out, or its oversized floating is handed off, and true is returned.
     */
    boolean layoutPage(int pageIndex) {
        {
            double top = parent.determinePageTop(parent.rootView);
            if (Double.isNaN(top)) {
                return false;
            }
            parent.getPage(pageIndex).top = top;
        }

        // A negative effective height sends the page's first excessive floating to
        // handleTooBigFloating and returns without placing any leaves.
        if (parent.getPage(pageIndex).getEffectiveHeight() < 0) {
            try {
                PrintPage page = parent.getPage(pageIndex);
                parent.handleTooBigFloating(page,
                        page.excessiveFloatings.values().iterator().next());
                return true;
            } catch (Exception e) {
                throw Exceptions.wrap(e);
            }
        }
        determineFittingLeaves(parent.rootView, parent.getPage(pageIndex),
                parent.getPage(pageIndex + 1));

        parent.getPage(pageIndex).finishPage(parent.getPage(pageIndex + 1));

        return true;
    }

    /**
     * Recursive walk that returns whether view fits entirely on currentPage. Compounds that can
     * span pages visit their children in order and stop at the first child that does not fit.
     * Invisible leaves count as fitting but are not registered.
     */
    boolean determineFittingLeaves(IViewElement view, IPage currentPage,
            PrintPage nextPage) {
        if (parent.excessiveFloatings.contains(view)) {
            return true;
        } else if (parent.finishedLeaves.contains(view)
                || parent.finishedCompounds.contains(view)) {
            return true;
        } else if (view.canSpanPages(null)) {
            if (isMulticolumn(view)) {
                return processMulticolumnElement((ICompoundViewElement<?>) view,
                        currentPage, nextPage);
            } else {
                ICompoundViewElement<?> compound = (ICompoundViewElement<?>) view;
                boolean fits = true;
                for (int i = 0; i < compound.getChildCount(); i++) {
                    IViewElement child = compound.getChild(i);
                    fits &= determineFittingLeaves(child, currentPage, nextPage);
                    if (!fits) {
                        // The compound is marked partial only when a child before the failing one
                        // was handled.
                        if (i > 0) {
                            currentPage.registerPartialFit(compound);
                        }
                        return false;
                    }
                }
                if (fits) {
                    currentPage.registerCompoundFit(compound);
                }
                return fits;
            }
        } else {
            if (view.isVisible(null)) {
                Rectangle bounds = ViewElement.getAbsoluteBounds(view);
                // A leaf fits if its bottom is within the page, or if it starts exactly at the
                // page top while the page has no floating height, so a leaf taller than the page
                // is still placed.
                if ((bounds.getTop() != currentPage.getTop() || currentPage
                        .getFloatingHeight() > 0)
                        && bounds.getBottom() > currentPage.getBottom()) {
                    // An overrunning floating view that starts above the page bottom is offered to
                    // the next page; if the next page accepts it, its absolute bounds are reserved
                    // on this page and the walk goes on.
                    if (view instanceof FloatingView
                            && bounds.getTop() < currentPage.getBottom()) {
                        if (!nextPage.addFloating((FloatingView) view)) {
                            return false;
                        }
                        Rectangle abounds = ((FloatingView) view)
                                .getAbsoluteBounds();
                        currentPage.reserveRoom(abounds.getTop(),
                                abounds.getHeight());
                    } else {
                        return false;
                    }
                } else {
                    currentPage.registerLeafFit(view);
                }
            }
        }
        return true;
    }

    boolean processMulticolumnElement(ICompoundViewElement<?> multiView,
            IPage currentPage, PrintPage nextPage) {
        int columnCount = (int) multiView.getStyleValue("multiColumn", null);
        double mirrorWidth = currentPage.getMirror().getWidth();
        float clearance = ViewElement.getSafeFloatStyleValue(multiView,
                "multiColumnClearance", null, 1f)
                * ViewElement.getFontSize(multiView, null);

        // With a mirror width of 500, three columns and a clearance of 10 (style factor 1 times
        // font size 10), each column is (500 - 2 × 10) / 3 = 160 wide.
        double columnWidth = (mirrorWidth - clearance * (columnCount - 1))
                / columnCount;

        boolean fits = false;
        // Columns start at the first printable leaf of multiView not yet placed, and may use the
        // space from there down to the page bottom.
        double top = determinePageTop(currentPage, multiView);
        double remaining = currentPage.getBottom() - top;
        MulticolumnMinipage[] firstMiniPage = new MulticolumnMinipage[1];

        // bisect the column height down to the smallest one that still fits
        boolean first = true;
        double remainingDelta = remaining;
        // The first trial uses the full remaining height; if even that fails, the loop stops and
        // the element is registered as partial. Otherwise the height moves down after a fit and up
        // after a failure. For example, remaining 400 fits, delta becomes 200 and the next trial
        // uses 200; if that fails, delta becomes 100 and the next trial uses 300; the loop ends
        // once delta is 1 or less.
        while (remainingDelta > 1) {
            fits = processMulticolumnIteration(multiView, currentPage,
                    nextPage, top, remaining, firstMiniPage);
            if (first && !fits) {
                break;
            }
            first = false;
            remainingDelta /= 2;
            if (fits) {
                remaining -= remainingDelta;
            } else {
                remaining += remainingDelta;
            }
        }
        // After a failed last trial at height h, remaining equals h plus the final delta, so this
        // retry at h plus three times that delta leaves firstMiniPage holding a layout taller than
        // the failed one.
        if (!fits && !first) {
            fits = processMulticolumnIteration(multiView, currentPage,
                    nextPage, top, remaining + remainingDelta * 2, firstMiniPage);
            assert fits;
        }
        if (fits) {
            currentPage.registerCompoundFit(multiView);
        } else {
            currentPage.registerPartialFit(multiView);
        }
        MulticolumnMinipage prevPage = null;
        double offset = 0;
        // Every column after the first adds a MultiColumnArea at its horizontal offset. offset is
        // kept as a double so fractions add up across steps. For example, 160 + 10 gives
        // offsets 170 and 340.
        for (MulticolumnMinipage p = firstMiniPage[0]; p != null; p = p
                .getNextPage()) {
            // Fits are copied column by column onto the real page, so it records what every
            // minipage placed.
            p.appendElements(currentPage);
            if (prevPage != null) {
                currentPage.addMulticolumn(new RichViewPrinter.MultiColumnArea(
                        p.getYRange(), offset));
            }
            offset += columnWidth + clearance;
            prevPage = p;
        }
        return fits;
    }

    /**
     * Adds to the ancestor's top left the locations of element and of its ancestors below
     * ancestor, but only while each link is the first child of its parent. Once one link is not a
     * first child, no further offsets are added.
     */
    Point getAbsoluteChildTopLeft(ICompoundViewElement<?> ancestor,
            IViewElement element) {
        return getAbsoluteChildTopLeft(ancestor,
                ViewElement.getAbsoluteBounds(ancestor).getTopLeft(), element);
    }

    Point getAbsoluteChildTopLeft(ICompoundViewElement<?> ancestor,
            Point ancestorTopLeft, IViewElement element) {
        Point point = ancestorTopLeft;
        boolean firstChild = ViewElement.isFirstChildOf(element.getParent(),
                element);
        if (firstChild) {
            point = point.plus(element.getLocation());
        }
        IViewElement parent = element.getParent();
        while (parent != ancestor) {
            if (firstChild) {
                firstChild = ViewElement.isFirstChildOf(parent.getParent(),
                        parent);
            }
            if (firstChild) {
                point = point.plus(parent.getLocation());
            }
            parent = parent.getParent();
        }
        return point;
    }

    /**
     * Lays out multiView's children into a chain of minipages that all have height remaining. When
     * a child does not fit, a new column starts at the first unplaced leaf, and the same child is
     * retried there because the break skips i++. It returns false when the last of columnCount
     * columns overflows. It returns true when all children fit or no unplaced leaf remains.
     */
    boolean processMulticolumnIteration(ICompoundViewElement<?> multiView,
            IPage currentPage, PrintPage nextPage, double top,
            double remaining, MulticolumnMinipage[] firstMiniPage) {
        int columnCount = (int) multiView.getStyleValue("multiColumn", null);
        boolean fits;
        int i = 0;

        // firstMiniPage is a one-element array so the caller receives the head of the chain; each
        // call replaces it.
        firstMiniPage[0] = new MulticolumnMinipage(top, remaining, null);
        MulticolumnMinipage miniPage = firstMiniPage[0];
        int c = 0;
        for (;;) {
            fits = true;

            for (; i < multiView.getChildCount(); i++) {
                IViewElement child = multiView.getChild(i);
                fits &= determineFittingLeaves(child, miniPage, nextPage);
                if (!fits) {
                    // With three columns, c runs 0, 1, 2, and an overflow in column 2 ends the
                    // trial as not fitting.
                    if (c == columnCount - 1) {
                        return false;
                    }
                    // Earlier columns count as placed through MulticolumnMinipage.isLeafFit, so
                    // NaN means nothing is left for another column.
                    top = determinePageTop(miniPage, multiView);
                    if (Double.isNaN(top)) {
                        return true;
                    }
                    miniPage = new MulticolumnMinipage(top, remaining, miniPage);
                    c++;
                    break;
                }
            }
            if (fits) {
                break;
            }
        }
        return true;
    }

    /**
     * Scans multiView's descendants, as listed by ViewElement.getChildrenClosure with a filter for
     * compounds that can span pages. It returns the absolute top of the first printable leaf that
     * the parent has not finished and that currentPage does not hold, or NaN when there is none.
     */
    double determinePageTop(IPage currentPage, ICompoundViewElement<?> multiView) {
        for (IViewElement view : ViewElement.getChildrenClosure(multiView, true,
                new ArgConditional<ICompoundViewElement<?>>() {
                    @Override
                    public boolean evaluate(ICompoundViewElement<?> x) {
                        return x.canSpanPages(null);
                    }
                })) {
            if (!view.canSpanPages(null)
                    && !parent.finishedLeaves.contains(view)
                    && !currentPage.isLeafFit(view) && view.isPrintable(null)) {
                return ViewElement.getAbsoluteBounds(view).getTop();
            }
        }
        return Double.NaN;
    }

    /**
     * Only a multiColumn style of 2 or more counts; a missing style or a value of 1 lays the
     * compound out as ordinary content.
     */
    boolean isMulticolumn(IViewElement view) {
        Integer multiColumn = (Integer) view.getStyleValue("multiColumn", null);
        return (multiColumn != null) && (multiColumn > 1);
    }
}
