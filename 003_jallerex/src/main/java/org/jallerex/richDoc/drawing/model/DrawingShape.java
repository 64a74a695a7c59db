package org.jallerex.richDoc.drawing.model;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.model.enm.ShapePointType;
import org.jallerex.richDoc.drawing.view.DrawingShapeView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.drawing.view.ManipulationPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.ConnectorShape;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Quad;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ContextIconProvider;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;
import org.jallerex.utils.text.CaseType;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * An element that represents a list of segments connected in a polygon.
 */
public class DrawingShape extends ContentElement implements IDrawingElement {
	/**
	 * A shape element incl. shape form and type
	 */
	public interface IShapeElement extends Cloneable {
		/**
		 * Adds the connector of this element to a compound connector.
		 * @param connector the compound connector
		 * @param current the start point of this element
		 * @return The end point of the added connector.
		 */
		public Point addToConnector(CompoundConnector connector, Point current);
		
		/** calculates the distance between the click point and this segment
		 * @param location	click point on drawing
		 * @param current	start point of line segment
		 **/
		public double distance(Point location, Point current);
		
		/**
		 * Gets the end point of the element.
		 * @return 
		 */
		public Point getNext();

		/**
		 * Gets a list of manipulation points, i.e these points which effect the
		 * view of the element and that can be dragged by the user. May be dynamic, i.e.
		 * editing point 2 may change point 1.
		 * @param current the start point
		 * @param index the index of the element in the shape.
		 * @return
		 */
		public IManipulationPoint[] getManipulationPoints(Point current, int index);
		/**
		 * Gets a connector shape from the line segment or null.
		 * @param start the start point of the line segment.
		 * @return
		 */
		public IConnectorShape getConnector(Point start);

		/**
		 * Moves the segment with the given offset.
		 * @param offset
		 */
		public void move(Point offset);
		/**
		 * Scales the segments with the given scale factors from origin.
		 * @param scale
		 */
		public void scale(Size scale);
		
		/**
		 * Writes the segment as XML.
		 * @param writer
		 * @param current the start point of the segment.
		 * @param type the type of the end point.
		 */
		public void writeXml(XmlWriter writer, Point current, ShapePointType type);
		
		/**
		 * Gets the bounding rectangle of the element.
		 * @param current the start point
		 * @param includeCtrl whether or not to include the control points
		 * @return the bounding rect.
		 */
		public Rectangle getBounds(Point current, boolean includeCtrl);
		
		/**
		 * Gets a clone of this object.
		 * @param context
		 * @return
		 */
		public IShapeElement clone(CloneContext context);

		/**
		 * Gets a tangent vector of the element.
		 * @param current the start point
		 * @param end true if the start vector is to be returned, false for the end vector.
		 * @return
		 */
		public Vector getVector(Point current, boolean end);
		
		/**
		 * Sets a new end point of the element.
		 * @param point
		 */
		public void setEndPoint(Point point);
		
		/**
		 * Gets the end point of the element.
		 * @return
		 */
		public Point getEndPoint();
		
		/**
		 * Gets the shape type of this element
		 * @return line, quad, bezier or arc.
		 */
		public DrawingShapeType getType();
		
		/**
		 * Forces binding of the end point or the start point of this element.
		 * @param vec the last tangent vector at the binding point
		 * @param pre if true, the binding is applied at the end point of this
		 * element, otherwise at its start point.
		 * @param pointType the current point type
		 * @param index the index of the current point within the shape's point list
		 */
		public void applyBinding(Vector vec, boolean pre, ShapePointType pointType, int index);
		/**
		 * Gets a handler that provides access to the binding point. Must be null
		 * if element does not use binding of neighbor elements. May not return null if
		 * this element may bind the previous as well as the next element. 
		 * @param preElement true in case of binding of the previous, false for next element.
		 * @param index the index of the current point within the shape's point list
		 * @return
		 */
		public PointAccess getBindingAccess(boolean preElement, int index);

		/**
		 * Draws the control points or auxiliary shapes during move action.
		 * @param g
		 * @param current start point of this shape element
		 * @param scale the scale factor applied to the guide lines
		 * @param location the offset the guide lines are moved by
		 */
		public void drawControlPointsGuide(Graphics2D g, Point current, double scale, Point location);


	}

	/**
	 * A shape element representing a line. 
	 */
	public static class LineShape extends AbstractShape {
		public LineShape(DrawingShape host, Point point) {
			super(host);
			this.point = point;
		}
		public Point addToConnector(CompoundConnector connector, Point start) {
			connector.add(new Line(start, point));
			return point;
		}

		public double distance(Point location,Point current){
			return (new Line(current,point).distance(location));
		}

		public IConnectorShape getConnector(Point current) {
			return new Line(current, point);
		}
		public Point getNext() {
			return point;
		}
		public Point getEndPoint(){
			return point;
		}
		public void setEndPoint(Point point){
			this.point = point;			
		}
		public IManipulationPoint[] getManipulationPoints(final Point current, int index) {
			return new IManipulationPoint[]{
				new PointManipulationPoint(host, IManipulationPoint.PointType.POINT, 
						new PointAccess(){
							public void setPoint(Point p) {
								point = p;
							}
							public Point getPoint() {
								return point;
							}
						})
			};
		}

		private static LineShape read(DrawingShape host, Attributes attributes) {
			return new LineShape(host, new Point(
					Double.parseDouble(attributes.getValue("x")),
					Double.parseDouble(attributes.getValue("y"))
					));
		}
		
		public void move(Point offset) {
			point = point.plus(offset);
		}

		public void scale(Size scale) {
			point = point.scale(scale);
		}

		public static LineShape createNew(DrawingShape host, Point point) {
			return new LineShape(host, point);
		}
		public void writeXml(XmlWriter writer, Point current, ShapePointType type) {
			writer.writeElement("lineTo", new String[]{"x", "y", "type"}, new String[]{
					Drawing.format(point.getX()), 
					Drawing.format(point.getY()),
					type.toStringDef()
			});
		}
		public Rectangle getBounds(Point current, boolean includeCtrl) {
			return (new Line(current, point)).getBoundingRect(includeCtrl);
		}
		/**
		 * A line has the same direction at both ends, so the flag is ignored.
		 */
		public Vector getVector(Point current, boolean start) {
			return (new Line(current, point)).getVector();
		}
		public DrawingShapeType getType() {
			return DrawingShapeType.line;
		}
		
		protected Point point;
	}
	/**
	 * A shape element representing a move command to a given position.
	 */
	public static class MoveShape extends LineShape {
		public MoveShape(DrawingShape host, Point point) {
			super(host, point);
		}
		/**
		 * A move draws nothing. getElementConnector and the snap-point centres receive null for
		 * it.
		 */
		public IConnectorShape getConnector(Point start) {
			return null;
		}
		private static LineShape read(DrawingShape host, Attributes attributes) {
			return new MoveShape(host, new Point(
					Double.parseDouble(attributes.getValue("x")),
					Double.parseDouble(attributes.getValue("y"))
					));
		}
		public void writeXml(XmlWriter writer, Point current, ShapePointType type) {
			writer.writeElement("moveTo", new String[]{"x", "y", "type"}, new String[]{
					Drawing.format(point.getX()), 
					Drawing.format(point.getY()),
					type.toStringDef()
			});
		}
		public static MoveShape createNew(DrawingShape host, Point point) {
			return new MoveShape(host, point);
		}
	}
	/**
	 * A shape element representing a parabola quad defined by three points. The first point is defined by the 
	 * previous element, the other points by the curve's element.
	 */
	public static class QuadShape extends AbstractShape {
		/**
		 * Creates a new instance.
		 * @param host the containing shape
		 * @param point the end point of this element.
		 * @param ctrl the control point, may be null.
		 */
		public QuadShape(DrawingShape host, Point point, Point ctrl) {
			super(host);
			this.point = point;
			this.ctrl = ctrl;
		}
		public Point getEndPoint(){
			return point;
		}
		private Point getCtrl(Point current) {
			// default ctrl point = end of the first half segment rotated by 30 degrees around the start point
			if (ctrl != null) return ctrl; 
			// Example: start (0,0) and end (4,0) turn the midpoint (2,0) by 30 degrees about the
			// start. The default is not stored, so it follows the end point until the control
			// point is dragged.
			Line line = new Line(current, point)
				.getSubsegment(0, 0.5)
				.rotate(current, Math.toRadians(30));
			return line.getPoint(1.0);
		}
		@Override
		public Point addToConnector(CompoundConnector connector, Point start) {
			connector.add(new Quad(new Point[]{start, getCtrl(start), point}));
			return point;
		}

		public IConnectorShape getConnector(Point current) {
			return new Quad(new Point[]{current, getCtrl(current), point});
		}
		public double distance(Point location,Point current){
			return (getConnector(current).distance(location));
		}
		@Override
		public Point getNext() {
			return point;
		}
		public void setEndPoint(Point point){
			this.point = point;
		}
		public IManipulationPoint[] getManipulationPoints(final Point current, int index) {
			return new IManipulationPoint[]{
				new PointManipulationPoint(host, IManipulationPoint.PointType.CTRL_POINT, 
						new PointAccess(){
							public void setPoint(Point p) {
								ctrl = p;
							}
							public Point getPoint() {
								return getCtrl(current);
							}
						}),
				new PointManipulationPoint(host, IManipulationPoint.PointType.POINT, 
						new PointAccess(){
							public void setPoint(Point p) {
								point = p;
							}
							public Point getPoint() {
								return point;
							}
						}){
							protected void updateBinding() {
							}
						}
			};
		}
		private static QuadShape read(DrawingShape host, Attributes attributes) {
			return new QuadShape(host,
					new Point(
							Double.parseDouble(attributes.getValue("x")),
							Double.parseDouble(attributes.getValue("y"))
					),
					new Point(
							Double.parseDouble(attributes.getValue("cx")),
							Double.parseDouble(attributes.getValue("cy"))
					));
		}
		/**
		 * The control point is written even when only the default exists, so read always finds cx
		 * and cy. A missing coordinate attribute makes Double.parseDouble throw.
		 */
		public void writeXml(XmlWriter writer, Point current, ShapePointType type) {
			writer.writeElement("quadTo", new String[]{"x", "y", "cx", "cy", "type"}, new String[]{
					Drawing.format(point.getX()), 
					Drawing.format(point.getY()),
					Drawing.format(getCtrl(current).getX()), 
					Drawing.format(getCtrl(current).getY()),
					type.toStringDef()
			});
		}
		public void move(Point offset) {
			point = point.plus(offset);
			if (ctrl != null){
				ctrl = ctrl.plus(offset);
			}
		}
		public void scale(Size scale) {
			point = point.scale(scale);
			if (ctrl != null){
				ctrl = ctrl.scale(scale);
			}
		}
		public static QuadShape createNew(DrawingShape host, Point point, Point ctrl){
			return new QuadShape(host, point, ctrl);
		}
		public Rectangle getBounds(Point current, boolean includeCtrl) {
			return (new Quad(new Point[]{current, getCtrl(current), point}))
				.getBoundingRect(includeCtrl);
		}
		/**
		 * true gives the tangent at parameter 0, the start, and false the tangent at parameter 1.
		 */
		public Vector getVector(Point current, boolean start) {
			return (new Quad(new Point[]{current, getCtrl(current), point}))
				.getTangent(start?0:1);
		}
		public DrawingShapeType getType() {
			return DrawingShapeType.quad;
		}
		private Point point;
		private Point ctrl;
	}
	/**
	 * A shape element representing a bezier curve defined by four points. The first point is defined by the 
	 * previous element, the other points by the curve's element.
	 */
	public static class BezierShape extends AbstractShape {
		/**
		 * Creates a new instance.
		 * @param host the containing shape.
		 * @param ctrl1 the first control point.
		 * @param ctrl2 the second control point.
		 * @param point the end point.
		 */
		public BezierShape(DrawingShape host, Point ctrl1, Point ctrl2, Point point) {
			super(host);
			this.point = point;
			this.ctrl1 = ctrl1;
			this.ctrl2 = ctrl2;
		}
		
		public Point addToConnector(CompoundConnector connector, Point start){
			connector.add(new Bezier(new Point[]{start, getCtrl(0, start), getCtrl(1, start), point}));
			return point;
		}
		
		public Point getEndPoint(){
			return point;
		}
		
		public IConnectorShape getConnector(Point current) {
			return new Bezier(new Point[]{current, getCtrl(0, current), getCtrl(1, current), point});
		}
		
		public void drawControlPointsGuide(Graphics2D g, Point current, double scale, Point location){
			// Each handle line is scaled first and then offset, so location is not multiplied by
			// the view scale.
			g.draw(new Line(current, getCtrl(0, current)).scale(scale).move(location).toAwt());
			g.draw(new Line(getCtrl(1, current), point).scale(scale).move(location).toAwt());
		}
		
		/**
		 * Default handles: the first third of the chord turned 30 degrees about the start, and the
		 * last third turned about the end. Example: a chord from (0,0) to (3,0) gives two handles,
		 * each one unit long and 30 degrees off the chord.
		 */
		private Point getCtrl(int index, Point current) {
			Point p = (index == 0)?ctrl1:ctrl2;
			if (p != null) return p;
			Line line = (new Line(current, point));
			if (index == 0){
				line = line.getSubsegment(0, 1d/3d);
			} else {
				// Swapping makes the end point the line's first point, so the rotation below
				// pivots around it.
				line = line.getSubsegment(2d/3d, 1).swap();
			}
			line = line.rotate(line.getPoint(0.0), Math.toRadians(30));
			return line.getPoint(1.0);
			
		}
		/**
		 * Gets the shortest distance between the click point and this segment
		 */
		public double distance(Point location, Point current) {
			return ((new Bezier(
					new Point[]{current, getCtrl(0, current), 
								getCtrl(1, current), point})).distance(location));
		}

		@Override
		public Point getNext() {
			return point;
		}
		public void setEndPoint(Point point){
			this.point = point;			
		}

		/**
		 * Exposes the handle on the shared point: ctrl2 when asked as the previous element, ctrl1
		 * otherwise. It returns the stored field, which may be null, not the computed default.
		 */
		public PointAccess getBindingAccess(final boolean pre, int index){
			return new PointAccess(){
				public void setPoint(Point p){
					if (pre){
						ctrl2 = p;
					} else {
						ctrl1 = p;
					}
				}
				public Point getPoint(){
					return (pre)?ctrl2:ctrl1;
				}
			};
		}

		/**
		 * pre=true sets this element's end handle to ctrl2 = point - vec, and false sets the start
		 * handle to ctrl1 = start + vec. For straight, only the direction of vec is used and the
		 * current handle length is kept, taken from the default handle when none is stored. Example: with
		 * ctrl2 five units from point and vec of length 2, vec is rescaled to length 5.
		 */
		public void applyBinding(Vector vec, boolean pre, ShapePointType pointType, int index) {
			if (pre){
				if (pointType == ShapePointType.straight){
					vec = vec.setLength(getCtrl(1, getStart(host.getElements().indexOf(this))).diff(point).length());
				}
				ctrl2 = point.minus(vec);
			} else {
				Point startPoint = getStart(index);
				if (pointType == ShapePointType.straight){
					vec = vec.setLength(getCtrl(0, startPoint).diff(startPoint).length());
				}
				ctrl1 = startPoint.plus(vec);
			}
		}

		public IManipulationPoint[] getManipulationPoints(final Point current, final int index) {
			final IShapeElement prev = getPrev(index);
			final IShapeElement next = getNext(index);
			return new IManipulationPoint[]{
				new PointManipulationPoint(host, IManipulationPoint.PointType.CTRL_POINT, 
						new PointAccess(){
							public void setPoint(Point p) {
								ctrl1 = p;
							}
							public Point getPoint() {
								return getCtrl(0, current);
							}
						},
						(host.getPointType(index).isBinding() && prev != null ? prev.getBindingAccess(true, index) : null)
					){
						// Runs after ctrl1 has been set. An auto point is switched to smooth so
						// that the next updateAutoPoints does not overwrite the dragged handle.
						// The local pointType keeps the value read before the switch.
						protected void updateBinding() {
							ShapePointType pointType = BezierShape.this.host.getPointType(index);
							if (pointType == ShapePointType.auto){
								// if we dragged the point, switch to smooth point
								BezierShape.this.host.setPointType(index, ShapePointType.smooth);
							}
							if (pointType.isBinding() && prev != null){
								// Reflects the handle through the shared point: the previous
								// element's ctrl2 becomes current - (ctrl1 - current).
								prev.applyBinding(ctrl1.diff(current), true, pointType, index);
							}
						}
					},
				new PointManipulationPoint(host, IManipulationPoint.PointType.CTRL_POINT, 
						new PointAccess(){
							public void setPoint(Point p) {
								ctrl2 = p;
							}
							public Point getPoint() {
								return getCtrl(1, current);
							}
						},
						(host.getPointType(index+1).isBinding() && next != null ? next.getBindingAccess(false, index+1) : null)){
						protected void updateBinding() {
							ShapePointType pointType = BezierShape.this.host.getPointType(index+1);
							if (pointType == ShapePointType.auto){
								// if we dragged the point, switch to smooth point
								BezierShape.this.host.setPointType(index+1, ShapePointType.smooth);
							}
							if (pointType.isBinding() && next != null){
								// we apply the inverted vector
								next.applyBinding(point.diff(ctrl2), false, pointType, index+1);
							}
						}
					},
				new ManipulationPoint(host, IManipulationPoint.PointType.POINT, host.getPointType(index+1).getTransformer()){
					public Point getLocation(){
						return point;
					}
					public void setLocation(Point location, boolean restrain, boolean copy, SnapPoint snapPoint, DrawContext context){
						// the tangent vector outgoing the point
						Vector vec = point.diff(getCtrl(1, current));
						point = Drawing.truncate(location, restrain, snapPoint);
						ShapePointType pointType = BezierShape.this.host.getPointType(index+1);
						// Looks up the neighbour at drag time, not when the manipulation points
						// were created.
						IShapeElement next = getNext(index);
						if (pointType.isBinding()){
							if (next != null){
								next.applyBinding(vec, false, pointType, index+1);
							}
							BezierShape.this.applyBinding(vec, true, pointType, index);
						}
						BezierShape.this.host.fireGeometryChanged();
					}
				}
			};
		}

		public void move(Point offset) {
			point = point.plus(offset);
			if (ctrl1 != null){
				ctrl1 = ctrl1.plus(offset); 
			}
			if (ctrl2 != null){
				ctrl2 = ctrl2.plus(offset); 
			}
		}

		public void scale(Size scale) {
			point = point.scale(scale);
			if (ctrl1 != null){
				ctrl1 = ctrl1.scale(scale);
			}
			if (ctrl2 != null){
				ctrl2 = ctrl2.scale(scale);
			}
		}
		
		private static BezierShape read(DrawingShape host, Attributes attributes) {
			return new BezierShape(host,
					new Point(
							Double.parseDouble(attributes.getValue("c1x")),
							Double.parseDouble(attributes.getValue("c1y"))
					),
					new Point(
							Double.parseDouble(attributes.getValue("c2x")),
							Double.parseDouble(attributes.getValue("c2y"))
					),
					new Point(
							Double.parseDouble(attributes.getValue("x")),
							Double.parseDouble(attributes.getValue("y"))
					));
		}
		public void writeXml(XmlWriter writer, Point current, ShapePointType type) {
			writer.writeElement("bezierTo", new String[]{"c1x", "c1y", "c2x", "c2y", "x", "y", "type"}, new String[]{
				Drawing.format(getCtrl(0, current).getX()), 
				Drawing.format(getCtrl(0, current).getY()),
				Drawing.format(getCtrl(1, current).getX()), 
				Drawing.format(getCtrl(1, current).getY()),
				Drawing.format(point.getX()), 
				Drawing.format(point.getY()),
				type.toStringDef()
			});
		}
		public static BezierShape createNew(DrawingShape host, Point ctrl1, Point ctrl2, Point point){
			return new BezierShape(host, ctrl1, ctrl2, point);
		}
		public Rectangle getBounds(Point current, boolean includeCtrl) {
			return (new Bezier(new Point[]{current, getCtrl(0, current), getCtrl(1, current), point}))
				.getBoundingRect(includeCtrl);
		}
		public Vector getVector(Point current, boolean start) {
			return (new Bezier(new Point[]{current, getCtrl(0, current), getCtrl(1, current), point}))
				.getTangent(start?0:1);
		}
		public DrawingShapeType getType() {
			return DrawingShapeType.bezier;
		}
		protected Point point;
		protected Point ctrl1;
		protected Point ctrl2;
	}

	/**
	 * A shape element representing an arc segment.
	 *
	 */
	public static class ArcShape extends AbstractShape {
		/**
		 * Creates a new instance.
		 * @param host the containing shape.
		 * @param endPoint the end point.
		 * @param middlePoint middle point, may be null.
		 */
		public ArcShape(DrawingShape host, Point endPoint, Point middlePoint) {
			super(host);
			this.endPoint = endPoint;
			this.middlePoint = middlePoint;
		}
		
		/**
		 * Example: start (0,0) and end (4,0) give a point two units from the start, 30 degrees off
		 * the chord. The default is not stored, so it follows the end point until the middle point
		 * is set.
		 */
		private Point getCtrl(Point start) {
			// default ctrl point = end of the first half segment rotated by 30 degrees around the start point
			if (middlePoint != null) return middlePoint; 
			Line line = new Line(start, endPoint)
				.getSubsegment(0, 0.5)
				.rotate(start, Math.toRadians(30));
			return line.getPoint(1.0);
		}
		/**
		 * Arc rejects some point triples with IllegalArgumentException, and a straight line is
		 * used instead. Unlike createShape, the arc is not reoriented here.
		 */
		public IConnectorShape getConnector(Point start) {
			try {
				return new Arc(start, getCtrl(start), endPoint);
			} catch (IllegalArgumentException ex){
				return new Line(start, endPoint);
			}
		}
		public Point addToConnector(CompoundConnector connector, Point start) {
			connector.add(createShape(start));
			return endPoint;
		}

		private IConnectorShape createShape(Point start) {
			try {
				Arc arc = new Arc(start, getCtrl(start), endPoint);
				// check orientation
				if (new Line(start, arc.getPoint(0.0)).length() > 
				new Line(start, arc.getPoint(1.0)).length()){
					arc = arc.reverse();
				}
				return arc;
			} catch (IllegalArgumentException ex){
				return new Line(start, endPoint);
			}
			
		}
		public double distance(Point location,Point current){
			try{
			return ((new Arc(current, getCtrl(current), endPoint)).distance(location));
			}catch(IllegalArgumentException ex){
				return ((new Line(current, endPoint)).distance(location));
			}
		}
		@Override
		public Point getNext() {
			return endPoint;
		}
		public void setEndPoint(Point point){
			this.endPoint = point;
		}
		public void setMiddlePoint(Point point){
			this.middlePoint = point;
		}
		public Point getMiddlePoint(){
			return middlePoint;
		}
		public Point getEndPoint() {
			return endPoint;
		}
		public IManipulationPoint[] getManipulationPoints(final Point current, int index) {
			return new IManipulationPoint[]{
					new PointManipulationPoint(host, IManipulationPoint.PointType.CTRL_POINT, 
							new PointAccess(){
								public void setPoint(Point p) {
									middlePoint = p;
								}
								public Point getPoint() {
									return getCtrl(current);
								}
							}),
					new PointManipulationPoint(host, IManipulationPoint.PointType.POINT, 
							new PointAccess(){
								public void setPoint(Point p) {
									endPoint = p;
								}
								public Point getPoint() {
									return endPoint;
								}
							})		
			};
		}
		
		public void move(Point offset) {
			endPoint = endPoint.plus(offset);
			if (middlePoint != null){
				middlePoint = middlePoint.plus(offset); 
			}
		}

		/**
		 * DrawingShape.scale reaches this for every arc element, so shapes containing an arc
		 * cannot be scaled.
		 */
		public void scale(Size scale) {
			// scaling of an arc is not supported
			throw new UnsupportedOperationException();
		}
		public void writeXml(XmlWriter writer, Point current, ShapePointType type) {
			writer.writeElement("arcTo", new String[]{"x", Drawing.format(endPoint.getX()), 
					"y", Drawing.format(endPoint.getY()), 
					"mx", Drawing.format(getCtrl(current).getX()), 
					"my", Drawing.format(getCtrl(current).getY()),
					"type", type.toStringDef()
			});
		}
		public static ArcShape createNew(DrawingShape host, Point point, Point middlePoint){
			return new ArcShape(host, point, middlePoint);
		}
		public static ArcShape read(DrawingShape host, Attributes attributes) {
			return new ArcShape(host,
					new Point(
							Double.parseDouble(attributes.getValue("x")),
							Double.parseDouble(attributes.getValue("y"))
					),
					new Point(
							Double.parseDouble(attributes.getValue("mx")),
							Double.parseDouble(attributes.getValue("my"))
					));
		}
		public Rectangle getBounds(Point current, boolean includeCtrl) {
			return createShape(current)
				.getBoundingRect(includeCtrl);
		}
		public Vector getVector(Point current, boolean start) {
			return createShape(current)
				.getTangent(start?0:1);
		}
		public DrawingShapeType getType() {
			return DrawingShapeType.arc;
		}
		private Point middlePoint;
		private Point endPoint;
	}

	/**
	 * Base for all shape elements. Implements typical methods used by the default behavior. May be
	 * overwritten as necessary.
	 */
	public static abstract class AbstractShape implements IShapeElement {
		/**
		 * Creates a new instance. This constructor most only be called by sub constructors.
		 * @param host
		 */
		public AbstractShape(DrawingShape host){
			this.host = host;
		}
		
		@Override
		public void drawControlPointsGuide(Graphics2D g, Point current, double scale, Point location) {
		}
		
		/**
		 * Shallow copy: the host is replaced by whatever the clone context maps it to. Point
		 * fields are shared with the original; the shown code only ever reassigns them.
		 */
		@Override
		public AbstractShape clone(CloneContext context) {
			try{
				AbstractShape clone = (AbstractShape)super.clone();
				clone.host = context.cloneObject(host);
				return clone;
			}catch (CloneNotSupportedException ex){
				throw new InternalError();
			}
		}
		/**
		 * Wraps to the last element on a closed shape; on an open shape the first element has no
		 * predecessor.
		 */
		protected IShapeElement getPrev(int index){
			if (index == 0){
				return host.isClosed() ? host.getElements().get(host.getElements().size()-1) : null;
			} else {
				return host.getElements().get(index-1);
			}
		}
		/**
		 * Wraps to the first element on a closed shape, and returns null after the last element of
		 * an open one.
		 */
		protected IShapeElement getNext(int index){
			if (index == host.getElements().size() - 1){
				return host.isClosed() ? host.getElements().get(0) : null;
			} else {
				return host.getElements().get(index+1);
			}
		}
		public void applyBinding(Vector vec, boolean pre, ShapePointType pointType, int index) {
		}
		public PointAccess getBindingAccess(boolean pre, int index) {
			return null;
		}
		/**
		 * Index equal to the element count is allowed and gives the end of the last element.
		 * Indices outside 0..size give null.
		 */
		protected Point getStart(int index) {
			if (index < 0 || index > host.getElements().size()){
				return null;
			}
			return index == 0 ? host.getStart() : host.getElements().get(index-1).getNext();
		}
		protected DrawingShape host;
	}
	/**
	 * The type (icon, name, type of segment) of a shape element.
	 */
	public static enum DrawingShapeType implements IconProvider, ContextIconProvider {
		line {
			// Only the end of the line is used, since an element's start is the previous point.
			// Curves get no control points, so their defaults apply.
			public LineShape createNew(DrawingShape model, Line line){
				return LineShape.createNew(model, line.getP2());
			}
		}, quad {
			public QuadShape createNew(DrawingShape model, Line line){
				return QuadShape.createNew(model, line.getP2(), null);
			}
		}, bezier {
			public BezierShape createNew(DrawingShape model, Line line){
				return BezierShape.createNew(model, null, null, line.getP2());
			}
		}, arc {
			public ArcShape createNew(DrawingShape model, Line line){
				return ArcShape.createNew(model, line.getP2(), null);
			}
		};
		public abstract IShapeElement createNew(DrawingShape model, Line line);
		public Icon getIcon(){
			// The resource name is built from the constant's name, with a "Cont" suffix for the
			// context icon, and loaded relative to DrawingShapeView.
			return ResourceManager.getIcon("shape" + CaseType.sentenceCase.apply(toString()) + ".png", DrawingShapeView.class);
		}
		public Icon getIcon(Object context){
			return ResourceManager.getIcon("shape" + CaseType.sentenceCase.apply(toString()) + "Cont.png", DrawingShapeView.class);
		}
	}
	private static interface PointAccess {
		public void setPoint(Point p);
		public Point getPoint();
	}
	private static class PointManipulationUndoRecord extends AbstractUndoRecord {
		public PointManipulationUndoRecord(String name, DrawingShape host, Point oldPoint, Point newPoint,
				PointAccess access){
			super(name);
			this.oldPoint = oldPoint;
			this.newPoint = newPoint;
			this.host = host;
			this.access = access;
		}
		public void undo(){
			access.setPoint(oldPoint);
			host.fireGeometryChanged();
			host.fireChange();
		}
		public void redo(){
			access.setPoint(newPoint);
			host.fireGeometryChanged();
			host.fireChange();
		}
		public String toString(){
			return oldPoint + " -> " + newPoint;
		}
		private Point oldPoint;
		private Point newPoint;
		private PointAccess access;
		private DrawingShape host;
	}
	private static class BindingPointManipulationUndoRecord extends PointManipulationUndoRecord {
		public BindingPointManipulationUndoRecord(String name, DrawingShape host, Point oldPoint, Point newPoint, 
				PointAccess access, Point oldBindingPoint, Point newBindingPoint, PointAccess bindingAccess){
			super(name, host, oldPoint, newPoint, access);
			this.oldBindingPoint = oldBindingPoint;
			this.newBindingPoint = newBindingPoint;
			this.bindingAccess = bindingAccess;
		}
		/**
		 * The neighbour's handle is restored first, so the single fireGeometryChanged in
		 * super.undo sees both points already restored.
		 */
		public void undo(){
			this.bindingAccess.setPoint(oldBindingPoint);
			super.undo();
		}
		public void redo(){
			this.bindingAccess.setPoint(newBindingPoint);
			super.redo();
		}
		private Point oldBindingPoint;
		private Point newBindingPoint;
		private PointAccess bindingAccess;
	}
	/**
	 * Manipulation point for points of the shape.
	 *
	 */
	private static class PointManipulationPoint extends ManipulationPoint {
		/**
		 * Constructor. Initializes the <code>Point</code> to the point of the 
		 * shape.
		 */
		public PointManipulationPoint(DrawingShape host, IManipulationPoint.PointType type, 
				PointAccess access){
			this(host, type, access, null);
		}
		/**
		 * Constructor. Initializes the <code>Point</code> to the point of the 
		 * shape.
		 */
		public PointManipulationPoint(DrawingShape host, IManipulationPoint.PointType type, 
				PointAccess access, PointAccess bindingAccess){
			super(host, type);
			this.access = access;
			this.bindingAccess = bindingAccess;
		}
		public Point getLocation(){
			return access.getPoint();
		}
		/**
		 * Sets the point accessed by this manipulation point and updates any 
		 * binding with the neighbor segment.
		 */
		public void setLocation(Point p, boolean restain, boolean copy, SnapPoint snapPoint, DrawContext context){
			// Snapping and restraining come first, so neighbour handles follow the adjusted
			// location. Listeners are notified once, after the binding is updated.
			access.setPoint(Drawing.truncate(p, restain, snapPoint));
			updateBinding();
			((DrawingShape)getHost()).fireGeometryChanged();
		}
		protected void updateBinding(){
		}
		/**
		 * Captures the values when a drag begins. createUndoRecord pairs them with the values
		 * current at that time, so one record covers the whole drag.
		 */
		public void dragStarted(){
			oldPoint = access.getPoint();
			if (bindingAccess != null){
				oldBindingPoint = bindingAccess.getPoint();
			}
		}
		protected UndoRecord createUndoRecord(){
			Point oldPoint = this.oldPoint;
			Point newPoint = access.getPoint();
			if (bindingAccess == null){
				return new PointManipulationUndoRecord("Move Point", (DrawingShape)getHost(), oldPoint, newPoint, access);
			} else {
				Point oldBindingPoint = this.oldBindingPoint;
				Point newBindingPoint = bindingAccess.getPoint();
				return new BindingPointManipulationUndoRecord("Move Point", (DrawingShape)getHost(), oldPoint, newPoint, access, 
						oldBindingPoint, newBindingPoint, bindingAccess);
			}
		}
		private Point oldPoint;
		private Point oldBindingPoint;
		private PointAccess access;
		private PointAccess bindingAccess;
	}


	/**
	 * Provides access to the list of shape elements.
	 * @return
	 */
	public List<IShapeElement> getElements() {
		return elements;		
	}
	
	/**
	 * Gets a element from the shape.
	 * @param index the index of the element starting with 0.
	 * @return
	 */
	public IShapeElement getElement(int index){
		// Wraps a negative index once. Example: 4 elements and index -1 give 3. An index below
		// -size stays negative, and an empty list throws ArithmeticException from % 0.
		return elements.get((index + elements.size()) % elements.size());
	}
	
	/**
	 * Gets the shape of the specified segment (between two points) of the shape.
	 * @param i the index of the element (segment).
	 * @return
	 */
	public IConnectorShape getElementConnector(int i){
		// A closed shape has one extra segment, the implicit closing line. Example: 3 elements,
		// closed: s = 4, so index -1 becomes 3, the line from point 3 back to point 0.
		int s = isClosed() ? elements.size() + 1 : elements.size(); 
		i = (i + s) % s;
		if (i == elements.size()){
			// the implicit closing segment
			return new Line(getPoint(elements.size()), getPoint(0));
		}
		return elements.get(i).getConnector(getPoint(i));
	}

	/**
	 * Provides a combined shape containing all elements of the start point as well as 
	 * all additional shape elements.
	 * @return
	 */
	public CompoundShape getShape(){
		CompoundShape shape = new CompoundShape();
		CompoundConnector connector = new CompoundConnector();
		Point current = start;
		for (IShapeElement e : elements){
			// Each moveTo ends the current sub-path. The closed flag applies to every sub-path,
			// each of which is closed separately. A connector is added even when it holds no
			// segment, as when the first element is a move.
			if (e instanceof MoveShape){
				// move command denotes a new start of the shape
				if (closed){
					shape.add(new ConnectorShape(connector, true));
				} else {
					shape.add(connector);
				}
				connector = new CompoundConnector();
				current = e.getNext();
			} else {
				current = e.addToConnector(connector, current);
			}
		}
		if (closed){
			shape.add(new ConnectorShape(connector, true));
		} else {
			shape.add(connector);
		}
		return shape;
	}
	/**
	 * Provides a single connector shape containing all elements of the start point as well as 
	 * all additional shape elements. Returns null if the shape contains MoveCommands within,
	 * because these would lead to gaps in the connector shape.
	 * @return the compound connector or null if there are one or more MoveTo commands in the connector chain.
	 */
	public CompoundConnector getConnector(){
		CompoundConnector connector = new CompoundConnector();
		Point current = start;
		for (IShapeElement e : elements){
			if (e instanceof MoveShape){
				// A move leaves a gap, so no single connector can represent the shape.
				return null;
			} else {
				current = e.addToConnector(connector, current);
			}
		}
		return connector;
	}
	
	/**
	 * Gets a poly line through the start point and the manipulation points of all elements.
	 * @return
	 */
	public PolyLine getPointsConnector(){
		ArrayList<Point> list = new ArrayList<Point>();
		list.add(start);
		Point current = start;
		int index = 0;
		for (IShapeElement e : elements){
			// The index advances once per element. The manipulation points have already captured
			// the element's start, and current moves on to that element's end.
			for (IManipulationPoint p : e.getManipulationPoints(current, index++)){
				list.add(p.getLocation());
				current = e.getNext();
			}
		}
		return new PolyLine(list.toArray(new Point[list.size()]));
	}
	/**
	 * XML reading handler.
	 */
	public static class XmlHandler extends ContentElement.XmlHandlerBase {
		/**
		 * Creates a new instance.
		 * @param context  the context of the document to create and to whom the text belongs.
		 * @param parent  the Parent of the Element being created.
		 * @param tagName  the tag name of the element.
		 * @param attributes  the attributes with which it was created.
		 */
		public XmlHandler(DocumentBuildContext context, 
				IStyleElement parent, String tagName, Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement) parent);
			DrawingShape shape = (DrawingShape)element;
			// Only the exact value "true" closes the shape; a missing attribute leaves it open.
			// The field is set directly, bypassing setClosed's notifications.
			shape.closed = "true".equals(attributes.getValue("closed"));
		}
		protected ContentElement createElement(String tagName, String clazz, 
				String id, String userId, Locale locale) {
			return new DrawingShape(tagName, clazz, id, userId);
		}
		public DrawingShape getHost(){
			return (DrawingShape)element;
		}
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			DrawingShape shape = (DrawingShape)element;
			if ("start".equals(tagName)){
				shape.readStart(attributes);
			} else if ("moveTo".equals(tagName)){
				shape.elements.add(MoveShape.read(getHost(), attributes));
			} else if ("lineTo".equals(tagName)){
				shape.elements.add(LineShape.read(getHost(), attributes));
			} else if ("quadTo".equals(tagName)){
				shape.elements.add(QuadShape.read(getHost(), attributes));
			} else if ("bezierTo".equals(tagName)){
				shape.elements.add(BezierShape.read(getHost(), attributes));
			} else if ("arcTo".equals(tagName)){
				shape.elements.add(ArcShape.read(getHost(), attributes));
			} else {
				return super.startChildElement(tagName, attributes);
			}
			// Every segment tag appends its point type, keeping pointTypes aligned with elements.
			// start instead replaces the slot at index 0. Unknown tags go to the base handler
			// without adding a type.
			if (!"start".equals(tagName)){
				shape.pointTypes.add(ShapePointType.fromString(attributes.getValue("type")));
			}
			return NOP;
		}
	}
	/**
	 * Gets the current start point of the shape.
	 * @return
	 */
	public Point getStart(){
		return start;
	}
	/**
	 * Sets the current start point of the shape.
	 * @param start
	 */
	public void setStart(Point start){
		this.start = start;
		fireGeometryChanged();
	}
	/**
	 * Replaces the placeholder type that the constructor put at index 0.
	 */
	private void readStart(Attributes attributes){
		start = new Point(
				Double.parseDouble(attributes.getValue("x")),
				Double.parseDouble(attributes.getValue("y"))
		);
		pointTypes.set(0, ShapePointType.fromString(attributes.getValue("type")));
	}
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		if (isClosed()) {
			context.getWriter().writeAttributeString("closed", "true");
		}
		if (hasID()){
			DebugUtils.breakpoint();
		}
	}
	@Override
	protected void writeXmlBody(WriteXmlContext context) {
		// Element i is written with the type of point i+1, its end point. current passes each
		// element its start, so control points derived from it are written out explicitly.
		context.getWriter().writeElement("start", new String[]{"x", Drawing.format(start.getX()), 
				"y", Drawing.format(start.getY()),
				"type", getPointType(0).toStringDef()});
		Point current = start;
		int index = 1;
		for (IShapeElement e : elements){
			e.writeXml(context.getWriter(), current, getPointType(index));
			current = e.getNext();
			index++;
		}
	}
	
	/**
	 * Determines if the shape is closed.
	 * @return
	 */
	public boolean isClosed(){
		return closed;
	}
	/**
	 * Sets the closed state of the shape.
	 * @param value
	 */
	public void setClosed(boolean value){
		closed = value;
		fireGeometryChanged();
		fireChange();
	}
	/**
	 * Notify drawing instance about a change.
	 */
	public void fireChange(){
		ICompoundContentElement parent = getContentParent();
		if (parent instanceof Drawing){
			((Drawing)parent).fireChange();
		}
	}
	/**
	 * Getts the filled state of the shape, i.e. whether the closed area is filled with a color fill 
	 * or just the border is drawn.
	 * @return
	 */
	public boolean isFilled(){
		return getCustomStyleValue("filled", Boolean.FALSE);
	}
	/**
	 * Sets the filled state of the shape and notifies changes.
	 * @param value
	 */
	public void setFilled(boolean value){
		setCustomStyleValue(new StyleValue("filled", value, true));
		fireGeometryChanged();
		fireChange();
	}
	
	/**
	 * Removes an element from the drawinshape.
	 * @param element		element to delete
	 */
	public int removeElement(IShapeElement element){
		// Looks the element up with equals. If it is absent, nothing changes and -1 is returned.
		int index = elements.indexOf(element);
		if (index != -1){
			removeElement(index);
		}
		return(index);
	}
	/**
	 * Removes an element from the drawinshape.
	 * @param index		index of element to delete
	 */
	public void removeElement(int index){
		// Removing the first element moves the start to that element's end. The start keeps
		// pointTypes[0], and the type at index 1 is dropped. Only fireChange is called here; auto
		// handles are not recomputed.
		if (index == 0){	// remove start point
			start = elements.get(0).getNext();
		}
		elements.remove(index);
		pointTypes.remove(index+1);
		fireChange();
	}

	public void addElement(IShapeElement element){
		addElement(element, ShapePointType.DEFAULT);
	}
	public void addElement(IShapeElement element, ShapePointType pointType){
		addElement(elements.size(), element, pointType);
	}
	public void addElement(int index, IShapeElement element, ShapePointType pointType){
		elements.add(index, element);
		// Keeps the one-slot offset between types and elements. Auto handles are recomputed before
		// the drawing is notified.
		pointTypes.add(index+1, pointType);
		updateAutoPoints();
		fireChange();
	}

	/**
	 * Factory method for creating a new DrawingShape with one simple LineShape as segment.
	 * @return
	 */
	public static DrawingShape createNew(){
		DrawingShape shape = new DrawingShape();
		shape.start = Point.ZERO;
		// A new shape is a single line from the origin to (1,1).
		shape.addElement(LineShape.createNew(shape, new Point(1, 1)));
		return shape;
	}
	/**
	 * Factory method for creating a new DrawingShape from a simple poly line.
	 * @return
	 */
	public static DrawingShape createNew(PolyLine line){
		DrawingShape shape = new DrawingShape();
		shape.start = line.getPoint(0);
		for (int i=1; i < line.size(); i++){
			shape.addElement(LineShape.createNew(shape, line.getPoint(i)));
		}
		if (line.isClosed()){
			// A closed poly line gets an explicit last line back to its first point as well as the
			// closed flag. The closed branches of getPoint and setPoint rely on that element.
			shape.addElement(LineShape.createNew(shape, line.getPoint(0)));
			shape.setClosed(true);
		}
		return shape;
	}
	/**
	 * Factory method for creating a new DrawingShape from a connector.
	 * @return
	 */
	public static DrawingShape createNew(CanonicalConnector con){
		DrawingShape shape = new DrawingShape();
		shape.start = con.getPoint(0.0);
		// All point types are corner, so updateAutoPoints leaves the connector's own control
		// points alone. Segments that are not lines are cast to Bezier; any other kind throws
		// ClassCastException.
		shape.setPointType(0, ShapePointType.corner);
		for (IConnectorShape seg : con.getSegments()){
			if (seg instanceof Line){
				shape.addElement(LineShape.createNew(shape, seg.getPoint(1.0)), ShapePointType.corner);
			} else {
				Bezier b = (Bezier)seg;
				shape.addElement(BezierShape.createNew(shape, b.getC1(), b.getC2(), b.getP2()), ShapePointType.corner);
			}
		}
		// Relative tolerance: the shape counts as closed when its ends lie closer than 1e-12 of
		// the bounding diagonal. Example: a diagonal of 100 allows a gap of 1e-10.
		if (new Line(con.getPoint(0.0), con.getPoint(1.0)).length() < con.getBoundingRect(false).getDiagonal().length() * 1e-12){
			shape.setClosed(true);
		}
		return shape;
	}
	/**
	 * Factory method for creating a new DrawingShape from a list of elements.
	 * @return
	 */
	public static DrawingShape createNew(Point start, IShapeElement ... elements){
		DrawingShape shape = new DrawingShape();
		shape.start = start;
		for (IShapeElement element : elements){
			shape.addElement(element);
		}
		return shape;
	}
	/**
	 * Moves all points of the shape with the specified offset.
	 * @param offset
	 */
	public void move(Point offset) {
		start = start.plus(offset);
		for (IShapeElement element : elements){
			element.move(offset);
		}
		fireGeometryChanged();
	}
	/**
	 * Scales all points of the shape with the specified scale.
	 * @param scale
	 */
	public void scale(Size scale) {
		// ArcShape.scale throws. For a shape with an arc, this method therefore throws after the
		// start and the elements before the arc have already been scaled.
		start = start.scale(scale);
		for (IShapeElement element : elements){
			element.scale(scale);
		}
		fireGeometryChanged();
	}
	/**
	 * The type used for snap points of a shape: start point, center or end point.
	 */
	public static enum SnapType {
		START, CENTER, END;
		@Override
		public String toString(){
			return super.toString().toLowerCase();
		}
		public static SnapType fromString(String fieldName) {
			// null means CENTER. Any other unknown name makes valueOf throw
			// IllegalArgumentException.
			return fieldName != null ? valueOf(fieldName.toUpperCase()) : CENTER;
		}
	}
	private class CustomSnapPoint extends SnapPoint {
		public CustomSnapPoint(int index, SnapType type){
			this.index = index;
			this.type = type;
		}
		public CustomSnapPoint(){
			this.index = -1;
			this.type = SnapType.START;
		}
		public IDrawingElement getHost(){
			return DrawingShape.this;
		}
		IShapeElement getElement(int index){
			return elements.get(index);
		}
		public Point getPosition() {
			// A snap point stores only an index and a type. Its position is computed on each call,
			// so it follows later edits. A centre is the segment at parameter 0.5, and null for a
			// move.
			if (type == SnapType.START){
				return start;
			} else if (type == SnapType.CENTER){
				Point startPoint = index == 0 ? start : getElement(index-1).getNext();
				IConnectorShape con = getElement(index).getConnector(startPoint);
				return con != null ? con.getPoint(0.5) : null;
			} else {
				return getElement(index).getNext();
			}
		}
		public String getType() {
			StringBuffer b = new StringBuffer();
			// The start point is named "start"; the others are named "<index+1>-<type>", e.g.
			// index 2 with END gives "3-end". createSnapPoint parses this form back.
			if (index != -1 && type != SnapType.START){
				b.append(index+1).append('-');
			}
			b.append(type);
			return b.toString();
		}
		public int index;
		public SnapType type;
	}
	@Override
	public SnapPoint[] getSnapPoints(){
		ArrayList<SnapPoint> list = new ArrayList<SnapPoint>();
		list.add(new CustomSnapPoint());
		for (int i=0; i < elements.size(); i++){
			CustomSnapPoint center = new CustomSnapPoint(i, SnapType.CENTER);
			// Skips centres of moveTo elements, which have no connector.
			if (center.getPosition()!=null){
				list.add(center);
			}
			list.add(new CustomSnapPoint(i, SnapType.END));
		}
		return list.toArray(new SnapPoint[list.size()]);
	}
	private ArrayList<GeometryChangedListener> listeners = new ArrayList<GeometryChangedListener>();
	
	/**
	 * Gets a point of the shape. Negative indices get points before the start point.
	 * @param index the index. 0 for the start point, 1 for the end point of the first element 
	 * and so on.
	 * @return the point requested. 
	 */
	public Point getPoint(int index){
		// On an open shape, index -1 mirrors point 1 through the start, so an auto handle at the
		// start lies along the first chord. Example: start (0,0) and point 1 (2,1) give (-2,-1).
		if (index == -1){
			// A closed shape is expected to end with an element that leads back to the start. The
			// end of the element before the last is then the neighbour before the start. This
			// needs at least two elements.
			if (closed){
				return elements.get(elements.size() - 2).getNext();
			}
			return start.plus(
					start.minus(getPoint(1)));
		}
		if (index == 0){
			return getStart();
		}
		if (index <= elements.size()){
			return elements.get(index - 1).getNext();
		}
		if (closed){
			return getPoint(index - elements.size());
		}
		// Past the end of an open shape, the last point is mirrored through its predecessor, the
		// same way the start is mirrored above.
		Point end = getPoint(elements.size());
		return end.plus(end.minus(getPoint(elements.size() - 1)));
	}
	/**
	 * Sets a point of the shape. Negative indices get points before the start point.
	 * @param index the index. 0 for the start point, 1 for the end point of the first element 
	 * and so on.
	 * @param p the new point.
	 * @throws IllegalArgumentException if index > size and the shape is not closed.
	 */
	public void setPoint(int index, Point p){
		if (index == -1){
			if (closed){
				elements.get(elements.size() - 2).setEndPoint(p);
			} else {
				elements.get(elements.size() - 1).setEndPoint(p);
			}
		} else if (index == 0){
			start = p;
		} else if (index <= elements.size()) {
			elements.get(index-1).setEndPoint(p);
		} else if (closed){
			elements.get(elements.size() - 2).setEndPoint(p);
		} else {
			throw new IllegalArgumentException();
		}
	}
	/**
	 * Recomputes the handles at every point typed auto from its neighbours. The handle at point k
	 * is a quarter of the chord from point k-1 to point k+1. Example: neighbours (0,0) and (4,0)
	 * give the vector (1,0). Only BezierShape acts on applyBinding, so lines, quads and arcs are
	 * left untouched.
	 */
	private void updateAutoPoints(){
		// With no element or one element there is no neighbour to take a direction from. The guard
		// also keeps getPoint(-1) on a closed shape from reading list index size-2 = -1.
		if (elements.size() <= 1){
			return;
		}
		// Sliding window of four consecutive points. At the start of each pass it holds points
		// index-1 to index+2, and the first one is dropped at the end. Points past either end come
		// from getPoint, which mirrors or wraps them.
		LinkedList<Point> list = new LinkedList<Point>();
		list.add(getPoint(-1));
		list.add(getPoint(0));
		list.add(getPoint(1));
		int index = 0;
		for (IShapeElement element : elements){
			list.add(getPoint(index+2));
			ShapePointType t0 = getPointType(index);
			ShapePointType t1 = getPointType(index+1);
			double scale = 0.25;
			if (t0 == ShapePointType.auto){
				// Handle at the element's start: chord from point index-1 to point index+1,
				// applied as ctrl1 = start + vec.
				Vector vec = ((list.get(2).diff(list.get(0))).scale(scale));
				element.applyBinding(vec, false, t0, index);
			}
			if (t1 == ShapePointType.auto){
				// Handle at the element's end: chord from point index to point index+2, applied as
				// ctrl2 = end - vec.
				Vector vec = ((list.get(3).diff(list.get(1))).scale(scale));
				element.applyBinding(vec, true, t1, index+1);
			}
			list.removeFirst();
			index++;
		}
	}
	
	/**
	 * Fires a change notification on the current shape.
	 */
	private void fireGeometryChanged(){
		// Listeners are notified before the auto handles are recomputed. updateAutoPoints itself
		// fires nothing, so there is no loop.
		for (GeometryChangedListener listener : listeners){
			listener.geometryChanged(this);
		}
		updateAutoPoints();
	}
	public void addChangedListener(GeometryChangedListener listener){
		listeners.add(listener);
	}
	public void removeChangedListener(GeometryChangedListener listener){
		listeners.remove(listener);
	}
	public SnapPoint createSnapPoint(String type) {
		int x;
		// "3-end" gives index 2 and END, and a name without '-' gives the start point. A
		// non-numeric prefix throws NumberFormatException.
		if ((x = type.indexOf('-')) != -1){
			return new CustomSnapPoint(Integer.parseInt(type.substring(0, x)) - 1, 
					SnapType.fromString(type.substring(x+1))); 
		} else {
			return new CustomSnapPoint();
		}
	}
	/**
	 * Elements are cloned one by one so that each copy's host is remapped. A shallow copy of
	 * pointTypes suffices because it holds enum constants.
	 */
	public DrawingShape clone(CloneContext context) {
		DrawingShape clone = (DrawingShape)super.clone(context);
		clone.elements = new ArrayList<IShapeElement>();
		clone.listeners = new ArrayList<GeometryChangedListener>();
		clone.pointTypes = (ArrayList<ShapePointType>)pointTypes.clone();
		for (IShapeElement element : elements){
			clone.elements.add(element.clone(context));
		}
		return clone;
	}
	public IViewElement createView(ICompoundViewElement parent, IStyles styles){
		return new DrawingShapeView(this, parent, styles);
	}
	public boolean relevantProperty(String propertyName) {
		return StyleTemplate.getInstance().hasProperty(
				propertyName, "arrowShape", "line", "color");
	}
	
	public Icon getIcon(){
		return getType().getIcon();
	}
	public DrawingShapeType getType(){
		// The type of the first element stands for the whole shape; an empty shape throws here.
		return elements.get(0).getType();
	}
	public ShapePointType getPointType(int index){
		return pointTypes.get(index);
	}
	public void setPointType(int index, ShapePointType type){
		pointTypes.set(index, type);
		updateAutoPoints();
		fireGeometryChanged();
		fireChange();
	}
	public void removeAllElements() {
		elements.clear();
		// Keeps the slot at index 0 for the start point.
		pointTypes.subList(1, pointTypes.size()).clear();
	}

	public Point getLastPoint() {
		if (elements.isEmpty()){
			return start;
		}
		return elements.get(elements.size()-1).getNext();
	}
	
	// ---- ContentElement overrides

	@Override
	public String[] getKeys(){
		if (isSingleLine()){
			return new String[]{"x1", "y1", "x2", "y2"};
		}
		// Points are numbered from 1: x1/y1 is the start and element i is x(i+2)/y(i+2). An arc's
		// middle point takes the same number, listed first. Example: a line then an arc give x1 y1
		// x2 y2 mx3 my3 x3 y3.
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("x1");
		keys.add("y1");
		int c = 2;
		for (IShapeElement e : elements){
			if (e instanceof ArcShape){
				keys.add("mx" + c);
				keys.add("my" + c);
			}
			keys.add("x" + c);
			keys.add("y" + c);
			c++;
		}
		return keys.toArray(new String[keys.size()]);
	}
	private boolean isSingleLine(){
		return elements.size() == 1 && elements.get(0) instanceof LineShape;
	}
	public void putValue(String key, Object value) throws ScriptingException {
		// x1 and y1 are tested before the prefix checks. Any other key starting with x or y is
		// taken as a point key and must end in a number, or NumberFormatException is thrown.
		// Values must be Double and pass through userToLogTransformX/Y. No geometry change is
		// fired.
		if ("x1".equals(key)){
			start = new Point(userToLogTransformX(((Double)value).doubleValue()), start.getY());
		} else if ("y1".equals(key)){
			start = new Point(start.getX(), userToLogTransformY(((Double)value).doubleValue()));
		} else if (key.startsWith("x")){
			int i = Integer.parseInt(key.substring(1)) - 2;
			elements.get(i).setEndPoint(
					new Point(userToLogTransformX(((Double)value).doubleValue()), elements.get(i).getNext().getY()));
		} else if (key.startsWith("y")){
			int i = Integer.parseInt(key.substring(1)) - 2;
			elements.get(i).setEndPoint(
					new Point(elements.get(i).getNext().getX(), userToLogTransformY(((Double)value).doubleValue())));
		} else if (key.startsWith("mx")){
			// Uses the default from getCtrl when the arc's middle point is not set.
			int i = Integer.parseInt(key.substring(2)) - 2;
			((ArcShape)elements.get(i)).middlePoint = (
					new Point(userToLogTransformX(((Double)value).doubleValue()), 
							((ArcShape)elements.get(i)).getCtrl(getPoint(i)).getY()));
		} else if (key.startsWith("my")){
			int i = Integer.parseInt(key.substring(2)) - 2;
			((ArcShape)elements.get(i)).middlePoint = (
					new Point(((ArcShape)elements.get(i)).getCtrl(getPoint(i)).getX(),
							userToLogTransformY(((Double)value).doubleValue())));
		} else if (key.startsWith("dashPhase")){
			setCustomStyleValue(this,
					new StyleValue("dashPhase", Float.valueOf(((Number)value).floatValue()), false));
		} else {
			super.putValue(key, value);
		}
	}

	@Override
	public Object getValue(String key) throws ScriptingException {
		// Returns the stored coordinates in user units, as putValue takes them.
		if ("x1".equals(key)){
			return Double.valueOf(logToUserTransformX(start.getX()));
		} else if ("y1".equals(key)){
			return Double.valueOf(logToUserTransformY(start.getY()));
		} else if (key.startsWith("x")){
			return Double.valueOf(logToUserTransformX(elements.get(Integer.parseInt(key.substring(1)) - 2).getNext().getX()));
		} else if (key.startsWith("y")){
			return Double.valueOf(logToUserTransformY(elements.get(Integer.parseInt(key.substring(1)) - 2).getNext().getY()));
		} else if (key.startsWith("mx")){
			return Double.valueOf(logToUserTransformX(((ArcShape)elements.get(Integer.parseInt(key.substring(2)) - 2)).getCtrl(getPoint(Integer.parseInt(key.substring(2)) - 2)).getX()));
		} else if (key.startsWith("my")){
			return Double.valueOf(logToUserTransformY(((ArcShape)elements.get(Integer.parseInt(key.substring(2)) - 2)).getCtrl(getPoint(Integer.parseInt(key.substring(2)) - 2)).getY()));
		} else {
			return super.getValue(key);
		}
	}	
	private ArrayList<IShapeElement> elements = new ArrayList<IShapeElement>();
	/**
	 * Holds one point type per point, not per element: index 0 is the start point and index i+1 is
	 * the end point of element i. The list is therefore always one longer than elements, and every
	 * add, remove, read and clear keeps this offset.
	 */
	private ArrayList<ShapePointType> pointTypes = new ArrayList<ShapePointType>();
	private Point start = Point.ZERO;
	/**
	 * Writing this field directly skips the notifications that setClosed sends.
	 */
	public boolean closed;
	
	private DrawingShape(String tagName, String clazz, String id, String userId){
		super(tagName, clazz, id, userId);
		// Creates the start point's slot, so pointTypes is one longer than elements from the
		// start.
		pointTypes.add(ShapePointType.DEFAULT);
	}
	public DrawingShape(){
		this("shape", null, null, null);
	}
	@Override
	public boolean isLinkable(){
		// drawing shapes are not linkable
		return false;		
	}
}
