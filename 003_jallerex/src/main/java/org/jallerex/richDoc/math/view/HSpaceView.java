/*
 * Reserves horizontal space of the model's width times the font size and one text cell high. While
 * editing, it paints that space as a bar: reddish for a negative space, cyan otherwise. The
 * inline-element hooks do little: carets are null, it is never empty, and the line index is just
 * stored.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Color;
import java.awt.Font;

import org.jallerex.richDoc.math.model.HSpace;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class HSpaceView extends MathBoxView implements IInlineViewElement {
	public HSpaceView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	public void draw(Point location, DrawContext context) {
		Rectangle bounds = prepareDraw(location, context);
		if(bounds==null)
			return;
		if (isEditing()) {
			context.getGraphics().setColor(getModel().isNegative() ? new Color(255, 128, 128) : new Color(128, 255, 255));
			context.getGraphics().fill(bounds.toAwt());
		}
	}

	@Override
	public HSpace getModel() {
		return (HSpace)super.getModel();
	}

	private int lineIndex;
	private double ascent, baseAscent;
	@Override
	public Size measure(IMeasureContext context) {
		if(size!=null)
			return size;
		 
		float fontSize = getFontSize(context);
		Font font = getFont(context);
		boolean isEditing = isEditing();
		// Width 0.5 at font 12 gives 6. While editing, a negative space's product is multiplied by
		// -1.
		size = new Size(getModel().getWidth()*fontSize * 
			(isEditing && getModel().isNegative() ? -1 : 1),
				MathWordView.getCellHeight(context.getGraphics(), font));
		// While editing the box is at least 4 wide, so even a zero-width space shows.
		if (isEditing)
			size = size.max(new Size(4, size.getHeight()));
        ascent = MathWordView.getExAscent(context.getGraphics(), font);
        // baseAscent is the baseline's distance from the top, cell height minus font descent.
        // ascent is the font's ex-ascent instead.
        baseAscent = size.getHeight()-MathWordView.getDescent(context.getGraphics(), font);
		return size;
	}

	@Override
	public double getAscent() {
		return ascent;
	}

	@Override
	public void setLineIndex(int value) {
		lineIndex = value;
	}
	@Override
	public int getLineIndex() {
		return lineIndex;
	}

	@Override
	public void preLayout(IMeasureContext context) {
	}
	public void setVisible(boolean value) {
	}
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Caret firstCaret() {
		return null;
	}
	@Override
	public Caret lastCaret() {
		return null;
	}
	@Override
	public double getBaselineAscent() {
		return baseAscent;
	}
}
