/*
 * Wraps another manipulation point and forwards every call to it, with one exception: a selection
 * flag given at construction replaces the wrapped point's own isSelected answer. Built with the
 * one-argument constructor, the flag stays null and the decorator behaves exactly like the wrapped
 * point.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Color;

import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;

public class ManipulationPointDecorator implements IManipulationPoint {
	IManipulationPoint inner;
	/**
	 * Boxed so that null means no override.
	 */
	private Boolean selected;

	public ManipulationPointDecorator(IManipulationPoint inner) {
		this.inner = inner;
	}

	public ManipulationPointDecorator(IManipulationPoint inner, boolean selected) {
		this.inner = inner;
		this.selected = selected;
	}

	@Override
	public boolean contains(double scale, Point point) {
		return inner.contains(scale, point);
	}

	@Override
	public void draw(Point offset, DrawContext context, double scale) {
		inner.draw(offset, context, scale);
	}

	@Override
	public void drawSelection(Point offset, DrawContext context, double scale) {
		inner.drawSelection(offset, context, scale);
	}

	@Override
	public Color getColor() {
		return inner.getColor();
	}

	@Override
	public IDrawingElement getHost() {
		return inner.getHost();
	}

	@Override
	public Point getLocation() {
		return inner.getLocation();
	}

	@Override
	public PointType getType() {
		return inner.getType();
	}

	@Override
	public boolean isSelected() {
		// A null flag falls back to the wrapped point; a decorator built with true reports
		// selected even when the wrapped point says false.
		return selected != null ? selected.booleanValue() : inner.isSelected();
	}

	@Override
	public void processDrag() {
		inner.processDrag();
	}

	@Override
	public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
		inner.setLocation(location, smooth, ctrl, snapPoint, context);
	}

	@Override
	public void dragStarted() {
		inner.dragStarted();
	}

	@Override
	public void dragFinished() {
		inner.dragFinished();
	}

}
