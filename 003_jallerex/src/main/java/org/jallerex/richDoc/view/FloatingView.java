/*
 * Lays out a floating block whose first child, if it is a ParagraphView, serves as the title, and
 * whose second child is the content. Children are measured at the width left after the side
 * margins, then stacked vertically and centred, with the title above or below according to the
 * titlePos style. The result is cached in size. The width used is stored for the overload that
 * takes no width.
 */
package org.jallerex.richDoc.view;

import java.util.ArrayList;
import java.util.Collections;

import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class FloatingView extends CompoundViewElement<IViewElement> {

	private boolean excessive;
	/**
	 * Width from the last measure(width, context) call, which measure(context) reuses; it is zero
	 * before any such call.
	 */
	private double lastWidth;

	public FloatingView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	public boolean isExcessive() {
		return excessive;
	}

	public void setExcessive(boolean excessive) {
		this.excessive = excessive;
	}

	public Size measure(IMeasureContext context) {
		return measure(lastWidth, context);
	}

	public ParagraphView getParagraph() {
		if (getChildCount() > 0 && children.get(0) instanceof ParagraphView)
			return (ParagraphView) children.get(0);
		return null;
	}

	public ICompoundViewElement<?> getContent() {
		return children.size() >= 2 ? (ICompoundViewElement<?>) children.get(1)
				: null;
	}

	/**
	 * Any view that is not a FloatingView yields false, whatever its flags.
	 */
	public static boolean isExcessiveFloating(IViewElement child) {
		return child instanceof FloatingView
				&& ((FloatingView) child).isExcessive();
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		// While a cached size is set, a different width has no effect.
		if (size != null)
			return size;
		lastWidth = width;
		if (isHidden(context))
			return size = Size.ZERO;
		double y = getMarginTop(context);
		double left = getMarginLeft(context);
		double right = getMarginRight(context);
		double innerWidth = width - (left + right);
		ArrayList<IViewElement> views = new ArrayList<IViewElement>();
		for (IViewElement m : children) {
			m.measure(innerWidth, context);
			views.add(m);
		}
		ICompoundViewElement<?> content = getContent();
		ParagraphView para = getParagraph();
		// Only the title and the content count toward the width; any later children are ignored.
		double maxWidth = (para != null ? para.getSize().getWidth() : 0);
		if (content != null)
			maxWidth = Math.max(content.getSize().getWidth(), maxWidth);
		// The gap scales with the font size: a gap style of 1 at a 12pt font gives 12 between
		// items.
		float gap = getSafeFloatStyleValue("gap", context, 1f)
				* getFontSize(context);

		boolean titleBottom = "bottom".equals(getStyleValue("titlePos", context));
		
		// Only the placement order is reversed, which puts the title below the content; the
		// children list and its indices stay unchanged.
		if (titleBottom)
			Collections.reverse(views);
	
		
		for (IViewElement m : views) {
			Size itemSize = m.getSize();
			// Each child is centred in the inner width. With width 200 and 10 margins the inner
			// width is 180, so a 100-wide child sits at x 10+40=50; a wider child sits at the left
			// margin.
			m.setLocation(new Point(left + Math.max(0, (innerWidth - itemSize.getWidth()) / 2), y));

			y += itemSize.getHeight() + gap;
		}
		// Remove the gap added after the last item.
		if (children.size() > 0)
			y -= gap;
		if (maxWidth < innerWidth)
			maxWidth = innerWidth;
		size = new Size(maxWidth + left + right, y + getMarginBottom(context));
		return size;
	}

	@Override
	public boolean childrenAreFullWidth() {
		return false;
	}

	@Override
	public void deleteSelection(Caret caret, Caret anchor,
			IMeasureContext context) {
		// If either the title or the content is fully selected, the whole floating element is
		// removed from its model parent instead of deleting text inside it.
		if (getParagraph().getSelectionMode() != SelectionMode.FULL
				&& getContent().getSelectionMode() != SelectionMode.FULL)
			super.deleteSelection(caret, anchor, context);
		else {
			IContentElement content = getModel();
			ICompoundContentElement contentParent = content.getContentParent();
			contentParent.removeChild(content);
		}
	}

	@Override
	public boolean canSpanPages(IMeasureContext context) {
		return false;
	}
}
