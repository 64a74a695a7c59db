package org.jallerex.richDoc.drawing.model.enm;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.view.DrawingShapeView;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.text.CaseType;

/**
 * How the two curve handles at a shape point are tied: a corner leaves them free, straight keeps
 * them on one line, smooth also keeps their lengths equal and auto computes them from the
 * neighbouring points. The default type is not written to XML.
 */
public enum ShapePointType {
	corner, straight, smooth, auto;

	public static final ShapePointType DEFAULT = corner;

	public boolean isBinding() {
		return this != corner;
	}

	public String toStringDef() {
		return this == DEFAULT ? null : toString();
	}

	public static ShapePointType fromString(String value) {
		return value == null ? DEFAULT : valueOf(value);
	}

	/**
	 * The handle of the point: a square for a corner, a diamond for straight and a circle
	 * otherwise.
	 */
	public CollectionUtils.Transformer<Rectangle, Shape> getTransformer() {
		return new CollectionUtils.Transformer<Rectangle, Shape>() {
			public Shape transform(Rectangle r) {
				if (ShapePointType.this == corner)
					return r.toAwt();
				if (ShapePointType.this == straight) {
					Path2D.Double diamond = new Path2D.Double();
					diamond.moveTo(r.getCenterX(), r.getTop());
					diamond.lineTo(r.getRight(), r.getCenterY());
					diamond.lineTo(r.getCenterX(), r.getBottom());
					diamond.lineTo(r.getLeft(), r.getCenterY());
					diamond.closePath();
					return diamond;
				}
				return new Ellipse2D.Double(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
			}
		};
	}

	public Icon getIcon() {
		return ResourceManager.getIcon("point" + CaseType.sentenceCase.apply(toString()) + ".png", DrawingShapeView.class);
	}
}
