/*
 * Base view for a drawing element that holds at most one child, a compound view kept in page.
 * Every child-list method (iterator, getChildren, getChildCount, getChild, indexOf) treats the
 * element as a list of zero or one entries. addChild accepts a page only at index 0 and only while
 * none is set, and removeChild gives it back and clears the slot. Style-cache and layout
 * invalidation are passed on to the page, while drawParts draws nothing and no view style element
 * is supplied.
 */
package org.jallerex.richDoc.drawing.view;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jallerex.richDoc.drawing.model.ICompoundDrawingElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.CoordinateTransformer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.geom.geom2d.Point;

public abstract class CompoundDrawingElementView extends DrawingElementView
		implements ICompoundViewElement<IViewElement> {

	/**
	 * The single child; null while none has been added.
	 */
	protected ICompoundViewElement<?> page;

	@Override
	public Iterator<IViewElement> iterator() {
		// Without a page, iteration is empty; otherwise it yields just the page.
		if (page == null) {
			return Collections.EMPTY_LIST.iterator();
		}
		return Collections.<IViewElement> singletonList(page).iterator();
	}

	@Override
	public ICompoundDrawingElement getModel() {
		return (ICompoundDrawingElement) super.getModel();
	}

	@Override
	public List<? extends IViewElement> getChildren() {
		if (page == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(page);
	}

	public CompoundDrawingElementView(final IContentElement contentElement, final ICompoundViewElement parent,
			final IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public void addChild(final int index, final IViewElement element) {
		// The child must be an ICompoundViewElement, since it is cast on storage.
		if ((page == null) && index == 0) {
			page = (ICompoundViewElement) element;
		} else {
			// Adding a second child, or adding at any index but 0, throws.
			throw new IllegalStateException();
		}
	}

	@Override
	public void addChild(final IViewElement element) {
		// Appending always means index 0, so it fails once a page exists.
		addChild(0, element);
	}

	@Override
	public IViewElement removeChild(final int index) {
		// Fails when there is nothing to remove or the index is above 0.
		if ((index > 0) || (page == null)) {
			throw new IllegalArgumentException();
		}
		// The page is read into a local before the field is cleared, so the removed page can still
		// be returned.
		ICompoundViewElement<?> page = this.page;
		this.page = null;
		return page;
	}

	@Override
	public int indexOf(final IViewElement element) {
		// The match is by identity, so only the stored page itself gives 0.
		return element == page ? 0 : -1;
	}

	@Override
	public int getChildCount() {
		return page == null ? 0 : 1;
	}

	@Override
	public IViewElement getChild(final int index) {
		// Index 0 returns the page even when it is null.
		if (index != 0) {
			throw new IndexOutOfBoundsException();
		}
		return page;
	}

	@Override
	public IViewStyleElement getViewStyleElement(final IStyleElement model, final IStyles styles) {
		return null;
	}

	@Override
	public void drawParts(final Point point, final Set<IViewElement> leaves, final CoordinateTransformer translator,
			final DrawContext context) {
	}

	public ICompoundViewElement<?> getPage() {
		return page;
	}

	@Override
	public void invalidateStyleCache(final IStyles styles) {
		// Own caches are cleared first, then the page's.
		super.invalidateStyleCache(styles);
		if (page != null) {
			page.invalidateStyleCache(styles);
		}
	}

	@Override
	public void invalidateLayout() {
		// Invalidating this element also invalidates the page's layout.
		super.invalidateLayout();
		if (page != null) {
			page.invalidateLayout();
		}
	}

	@Override
	public boolean childrenAreFullWidth() {
		return false;
	}
}
