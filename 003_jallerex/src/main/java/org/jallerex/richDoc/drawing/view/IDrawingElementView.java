/*
 * Contract for the drawable elements of a drawing, each tied to an IDrawingElement model. It
 * covers shape and bounds queries, hit-testing that returns the element hit, drawing at a
 * location, manipulation points and mouse handling. DrawingTransformView calls contains, draw and
 * getShape on each of its children.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.event.MouseEvent;

import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public interface IDrawingElementView extends IViewElement {
	
	public static final double MAX_DISTANCE = 5;

	IShape2D getClipShape();

	public IManipulationPoint[] getManipulationPoints();

	Rectangle getShapeBounds(boolean trueForBounds, IMeasureContext context);

	IShape2D getShape();

	 /**
	  * DrawingTransformView treats a null result as a miss.
	  */
	 IDrawingElementView contains(Point p, IMeasureContext context);
	
	void draw(Point location, DrawContext context);

	public boolean expectsMouseClick();

	public void manipPointClicked(IManipulationPoint manipPoint,
			ActionContext actionContext);

	@Override
	public boolean processMouseClick(Point location,
				MouseEvent event, ActionContext actionContext);
	
	IDrawingElement getModel();

}
