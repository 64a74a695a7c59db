/*
 * Lays out and paints a WidgetIcon inline, passing the size, ascent and drawing work to the icon's
 * WidgetIconType. Painting goes in layers: the selection highlight, then the background if it
 * differs, then the icon itself. Size and ascent are measured together once and then cached.
 */
package org.jallerex.richDoc.forms;

import java.awt.Font;

import javax.swing.UIManager;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.InlineViewElement;
import org.jallerex.richDoc.view.SelectionMode;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class WidgetIconView extends InlineViewElement {

	/**
	 * The baseline ascent; it stays 0 until measure() has run.
	 */
	private double ascent;

	public WidgetIconView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent);
	}

	public void draw(Point location, DrawContext context) {
		Rectangle bounds = getBounds().offset(location);
		// The highlight is only painted when the whole icon is selected.
		if (getSelectionMode() == SelectionMode.FULL) {
			context.getGraphics().setColor(HIGHLIGHT_COLOR);
			context.getGraphics().fill(bounds.toAwt());
		}
		if (hasDifferentBack(context)) {
			context.getGraphics().setColor(getBackColor(context));
			context.getGraphics().fill(bounds.toAwt());
		}
		getModel().getType().draw(bounds, context, this);
	}

	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	/**
	 * Size and ascent are filled in together, so a cached size means the ascent is set too.
	 */
	public Size measure(IMeasureContext context) {
		if (size == null) {
			size = getModel().getType().measure(getFontSize(context), context);
			ascent = getModel().getType().getAscent(getFontSize(context), context);
		}
		return size;
	}

	public double getBaselineAscent() {
		return ascent;
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	public WidgetIcon getModel() {
		return (WidgetIcon) super.getModel();
	}

	/**
	 * Computed fresh from the font size each time, without touching the cached size.
	 */
	public double maxWidth(IMeasureContext context) {
		return getModel().getType().measure(getFontSize(context), context)
				.getWidth();
	}

	/**
	 * Always returns Swing's Label.font, whatever the context.
	 */
	public Font getFont(IMeasureContext context) {
		return UIManager.getFont("Label.font");
	}

}
