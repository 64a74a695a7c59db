/*
 * Lays out a body with a subscript and a superscript beside it on its right; the children are read
 * in the order body, sub, sup. measure works out how far each script reaches above or below the
 * body and places all three. It caches the size and stores the ascent that getAscent returns. Sub
 * and sup are reported as smaller children.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Font;

import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class ScriptBoxView extends CompoundMathBoxView<RowView> {

	/**
	 * Distance from the box's top to the body's baseline; set by measure.
	 */
	private double boxAscent;

	public ScriptBoxView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public ScriptBox getModel() {
		return (ScriptBox) super.getModel();
	}

	@Override
	public Size measure(IMeasureContext context) {
		if (size != null)
			return size;

		// Offsets are fractions of the font size; e.g. a 20-point font gives subOffset 14.6,
		// supOffset 7.2 and maxCenterOverlap 4.4.
		double fontSize = getFontSize(context);
		double subOffset = 0.73 * fontSize;
		double supOffset = 0.36 * fontSize;
		double supCenterOffset = 0.1 * fontSize;
		double subCenterOffset = 0.05 * fontSize;
		double maxCenterOverlap = 0.22 * fontSize;

		Size sBody = getBody().measure(context);
		Size sSub = getSub().measure(context);
		boolean hasSub = !sSub.equals(Size.ZERO);
		Size sSup = getSup().measure(context);
		boolean hasSup = !sSup.equals(Size.ZERO);

		double bodyWidth = sBody != null ? sBody.getWidth() : 0;
		double bodyAscent = getBody().getAscent();

		if (sBody.equals(Size.ZERO)) {
			Font font = getFont(context);
			sBody = new Size(0, MathWordView.getCellHeight(context.getGraphics(), font));
			bodyAscent = MathWordView.getExAscent(context.getGraphics(), font);
		}

		double bodyDescent = sBody.getHeight() - bodyAscent;

		double subsWidth = 0;
		subsWidth = sSub.getWidth();
		subsWidth = Math.max(subsWidth, sSup.getWidth());

		double topOvershoot = 0;
		// topOvershoot is how far the superscript rises above the body's top. Alone, its baseline
		// sits supOffset below the body's top. With a subscript, it is also raised until its tight
		// bottom is at least supCenterOffset above the body's baseline.
		if (hasSup) {
			if (hasSub) {
				topOvershoot = Math.max(getSup().getAscent()
						+ getSup().getTightDescent() + supCenterOffset
						- bodyAscent, getSup().getAscent() - supOffset);
			} else {
				topOvershoot = getSup().getAscent() - supOffset;
			}
		}

		double bottomOvershoot = 0;
		// bottomOvershoot is how far the subscript drops below the body's bottom. Alone, its top
		// sits subOffset above the body's bottom. With a superscript, its tight top is kept at
		// least subCenterOffset below the body's baseline.
		if (hasSub) {
			if (hasSup) {
				bottomOvershoot = Math.max(sSub.getHeight()
						- getSub().getAscent() + getSub().getTightAscent()
						- bodyDescent + subCenterOffset, sSub.getHeight()
						- subOffset);
				// Positive overlap means the stacked scripts share that much vertical space;
				// anything beyond maxCenterOverlap pushes the subscript down. E.g. an overlap of 6
				// at font 20 adds 1.6.
				double overlap = -(topOvershoot + sBody.getHeight()
						+ bottomOvershoot - sSub.getHeight() - sSup.getHeight());
				if (overlap > maxCenterOverlap) {
					bottomOvershoot += overlap - maxCenterOverlap;
				}
			} else {
				bottomOvershoot = sSub.getHeight() - subOffset;
			}
		}

		double bodyHeight = sBody.getHeight();
		// Negative overshoots are clamped to zero here and in the size, so the box never extends
		// less far than the body.
		getBody().setLocation(new Point(0, Math.max(0, topOvershoot)));
		// The subscript's bottom is aligned with the box's bottom edge.
		getSub().setLocation(
				new Point(bodyWidth, Math.max(0, topOvershoot) + bodyHeight
						+ bottomOvershoot - sSub.getHeight()));
		// A superscript that stays below the body's top keeps its distance to it.
		getSup().setLocation(new Point(bodyWidth, Math.max(0, -topOvershoot)));
		boxAscent = Math.max(0, topOvershoot) + bodyAscent;

		// Both scripts start at the body's right edge, so the width adds only the wider script.
		size = new Size(bodyWidth + subsWidth, bodyHeight + Math.max(0,
				topOvershoot) + Math.max(0, bottomOvershoot));
		return size;
	}

	@Override
	public double getAscent() {
		return boxAscent;
	}

	public IMathBoxView getBody() {
		return children.get(0);
	}

	public IMathBoxView getSub() {
		return children.get(1);
	}

	public IMathBoxView getSup() {
		return children.get(2);
	}

	@SuppressWarnings("unused")
	private ScriptBox getBox() {
		return getModel();
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// Only the two scripts are reported as smaller; the body keeps its size.
		return (child == getSub() || child == getSup());
	}

}
