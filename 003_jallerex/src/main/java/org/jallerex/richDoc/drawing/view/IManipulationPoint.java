/*
 * Describes a handle that a drawing element exposes for direct editing. The view draws it and its
 * selection, hit-tests it by radius, reads and sets its location, and notifies it through the drag
 * hooks. PointType gives each kind of handle its own colour and a shared outline built from a
 * rectangle.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Color;
import java.awt.Shape;

import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public interface IManipulationPoint {
	enum PointType {
		START {
			@Override
			public Color getColor() {
				return Color.PINK;
			}
		}, POINT {
			@Override
			public Color getColor() {
				return Color.YELLOW;
			}
		}, CTRL_POINT {
			@Override
			public Color getColor() {
				return Color.ORANGE;
			}
		}, CTRL_POINT2 {
			@Override
			public Color getColor() {
				return ColorManager.modifyColor(Color.GREEN, 0.75, 0);
			}
		}, LINK_POINT {
			@Override
			public Color getColor() {
				return new Color(0xff, 0x80, 0x80);
			}
		};
		/**
		 * Each constant overrides this to fix its colour; getShape is not overridden, so every
		 * type draws as the plain AWT form of the given rectangle.
		 */
		public abstract Color getColor();

		public Shape getShape(Rectangle rect) {
			return rect.toAwt();
		}
	};
	
	int POINT_SIZE = 4;

	void draw(Point location, DrawContext context, double scale);

	IDrawingElement getHost();

	void processDrag();

	boolean contains(double radius, Point point);

	Color getColor();

	Point getLocation();

	/**
	 * In LinearDimensionView, smooth and snap are passed to Drawing.truncate to adjust the raw
	 * location before it is stored.
	 */
	void setLocation(Point location, boolean smooth, boolean ctrl,
			SnapPoint snap, DrawContext context);

	/**
	 * Implementations may compute this from model state rather than return a fixed value; the
	 * linear dimension's extension handles switch to LINK_POINT while linked.
	 */
	PointType getType();

	boolean isSelected();

	void drawSelection(Point location, DrawContext context, double scale);

	void dragStarted();

	void dragFinished();

}
