/*
 * Shows glue as a light-blue placeholder only while the enclosing math is being edited. Otherwise
 * it measures to zero and paints nothing.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Color;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class GlueView extends MathBoxView implements IAlignMarkerView {
	public GlueView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public void draw(Point location, DrawContext context) {
		// A zero size means the math is not being edited, so there is nothing to paint.
		if(!size.equals(Size.ZERO)) {
			context.getGraphics().setColor(new Color(192, 192, 255));
			context.getGraphics().fill(getBounds().offset(location).toAwt());
		}
	}
	/**
	 * 0 means "not yet read". The value is cached on the first measure and reset in
	 * invalidateStyleCache.
	 */
	float fontSize = 0;
	@Override
	public Size measure(IMeasureContext context) {
		if(fontSize==0)
			fontSize = getFontSize(context);
		// Unlike the cached views, this recomputes the size on every call, so a change in editing
		// state shows on the next measure.
		return size =
				MathBoxView.getMath(this).isEditing() ?
			new Size(5.0, fontSize) : Size.ZERO;
	}

	@Override
	public void invalidateStyleCache(IStyles styles) {
		super.invalidateStyleCache(styles);
		
		fontSize = 0;
	}
}
