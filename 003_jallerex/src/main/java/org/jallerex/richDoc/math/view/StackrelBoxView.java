/*
 * Lays out a stacked relation: the body, top and bottom parts are measured, each is centred in the
 * widest of the three, and they are stacked top, body, bottom with a gap that scales with the font
 * size. The size is cached in size, and boxAscent is set by the same measure call, so getAscent is
 * only meaningful once measure has run. Only the body keeps the normal size; both scripts are
 * drawn smaller.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.StackrelBox;
import org.jallerex.richDoc.math.model.StackrelBox.Part;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

/**
 * The top part is centred above the body and the bottom part below it, both in the smaller size.
 * The box baseline is the body's baseline.
 */
public class StackrelBoxView extends CompoundMathBoxView<RowView> {

	/**
	 * Vertical gap between the body and a non-empty script, in em.
	 */
	private static final double GAP = 0.1;

	private double boxAscent;

	public StackrelBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public StackrelBox getModel() {
		return (StackrelBox) super.getModel();
	}

	@Override
	public Size measure(IMeasureContext context) {
		// A cached size returns at once, so the child locations and boxAscent set below are
		// computed only on the first measure.
		if (size != null)
			return size;
		// GAP is in em, so at a font size of 20 the gap is 2.
		double gap = GAP * getFontSize(context);
		Size sBody = getChild(Part.body).measure(context);
		Size sBottom = getChild(Part.bottom).measure(context);
		Size sTop = getChild(Part.top).measure(context);
		double width = Math.max(sBody.getWidth(), Math.max(sBottom.getWidth(), sTop.getWidth()));
		// An empty script has Size.ZERO and takes neither height nor gap, so a relation with no
		// top starts the body at y = 0.
		double topHeight = sTop.equals(Size.ZERO) ? 0 : sTop.getHeight() + gap;
		double bottomHeight = sBottom.equals(Size.ZERO) ? 0 : sBottom.getHeight() + gap;

		getChild(Part.top).setLocation(new Point((width - sTop.getWidth()) / 2, 0));
		getChild(Part.body).setLocation(new Point((width - sBody.getWidth()) / 2, topHeight));
		// The bottom always sits one gap below the body; when it is empty, bottomHeight leaves
		// that gap out of the total. With top 6 high, body 10, empty bottom and gap 2: topHeight
		// 8, body at y 8, size height 18.
		getChild(Part.bottom).setLocation(new Point((width - sBottom.getWidth()) / 2, topHeight + sBody.getHeight() + gap));
		boxAscent = topHeight + getChild(Part.body).getAscent();
		return size = new Size(width, topHeight + sBody.getHeight() + bottomHeight);
	}

	@Override
	public double getAscent() {
		return boxAscent;
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// Both scripts, top and bottom, are made smaller; only the body is not.
		return child != getChild(Part.body);
	}
}
