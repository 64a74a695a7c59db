/*
 * Renders and edits a link: a connector drawn between two endpoints, each either a stored point or
 * the centre of an attached drawing element's bounds. getFrom and getTo resolve the endpoints.
 * getConnector turns them into a line, an L-shaped or stepped polyline, or a cubic Bezier
 * according to the link type, and clips the ends against attached shapes. Drawing, hit testing and
 * bounds all work from that connector. Drag handles write straight into the Link model and build
 * undo records from values saved when a drag starts, while shared Actions drive link-type choices
 * in the context menu and toolbars, and DrawingTool creates new links from a mouse drag.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.drawing.model.LinkType;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.RadioButtonMenuItem;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;
import org.jallerex.richDoc.drawing.view.IManipulationPoint.PointType;

public class LinkView extends DrawingElementView {
	public LinkView(IContentElement model, ICompoundViewElement parent, IStyles styles) {
		super(model, parent, styles);
	}

	@Override
	public IManipulationPoint[] getManipulationPoints() {
		// Both endpoint handles are always present; control handles are added only for the types
		// that use them, and the set reflects the type and endpoints at the time of this call.
		ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
		list.add(new ManipulationPoint(getModel()) {
			// Set by dragStarted, so dragStarted must run before createUndoRecord or undo would
			// restore null.
			private Point oldPoint;
			private IDrawingElement oldObject;
			
			@Override
			public Point getLocation() {
				return getFrom();
			}

			@Override
			public void dragStarted() {
				oldPoint = getFrom();
				oldObject = getModel().getFromObject();
			}

			@Override
			protected UndoRecord createUndoRecord() {
				// New values are read when the record is made, after the drag has moved the point;
				// point and attached object are restored together because an attached object
				// overrides the stored point in getFrom.
				final Point newPoint = getFrom();
				final IDrawingElement newObject = getModel().getFromObject();
				return new AbstractUndoRecord("Move Point") {
					public void undo() {
						getModel().setFrom(oldPoint);
						getModel().setFromObject(oldObject);
					}
	
					public void redo() {
						getModel().setFrom(newPoint);
						getModel().setFromObject(newObject);
					}
				};
			}

			@Override
			public void setLocation(Point ctrlPoint, boolean truncatePoint, boolean disableMagnet, SnapPoint snapPoint, DrawContext context) {
				// Magnet is the inverse of disableMagnet; when it finds a linkable element under
				// the point the link attaches to it and the stored point is left unchanged.
				setFrom(getModel(), getDrawing(), ctrlPoint, snapPoint, truncatePoint, !disableMagnet);
			}

			@Override
			public PointType getType() {
				// LINK_POINT marks an endpoint attached to an element, POINT a free one.
				return getModel().getFromObject() != null ? PointType.LINK_POINT : PointType.POINT; 
			}
		});
		list.add(new ManipulationPoint(getModel()) {
			private Point oldPoint;
			private IDrawingElement oldObject;
			
			@Override
			public Point getLocation() {
				return getTo();
			}

			@Override
			public void dragStarted() {
				// Mirrors the start handle for the end of the link, using the to point and to
				// object.
				oldPoint = getTo();
				oldObject = getModel().getToObject();
			}

			@Override
			protected UndoRecord createUndoRecord() {
				final Point newPoint = getTo();
				final IDrawingElement newObject = getModel().getToObject();
				return new AbstractUndoRecord("Move Point") {
					public void undo() {
						getModel().setTo(oldPoint);
						getModel().setToObject(oldObject);
					}
	
					public void redo() {
						getModel().setTo(newPoint);
						getModel().setToObject(newObject);
					}
				};
			}

			@Override
			public void setLocation(Point ctrlPoint, boolean truncatePoint, boolean disableMagnet, SnapPoint snapPoint, DrawContext context) {
				setTo(getModel(), getDrawing(), ctrlPoint, snapPoint, truncatePoint, !disableMagnet);
			}

			@Override
			public PointType getType() {
				return getModel().getToObject() != null ? PointType.LINK_POINT : PointType.POINT; 
			}
		});
		// Corner and rectangular links share one corner handle, stored in the model as an offset
		// from the start point.
		if (getModel().getType() == LinkType.corner || getModel().getType() == LinkType.rectangular) {
			list.add(new ManipulationPoint(getModel(), PointType.CTRL_POINT) {
				private Point oldPoint;

				@Override
				public Point getLocation() {
					return getRectangularPoint();
				}
	
				@Override
				public void dragStarted() {
					oldPoint = getModel().getRectangularPoint();
				}

				@Override
				protected UndoRecord createUndoRecord() {
					final Point newPoint = getModel().getRectangularPoint();
					return new AbstractUndoRecord("Move Point") {
						public void undo() {
							getModel().setRectangularPoint(oldPoint);
						}
		
						public void redo() {
							getModel().setRectangularPoint(newPoint);
						}
					};
				}
	
				@Override
				public void setLocation(Point ctrlPoint, boolean truncatePoint, boolean disableMagnet, SnapPoint snapPoint, DrawContext context) {
					// The dropped point is truncated, moved to the nearer candidate corner, then
					// made relative to getFrom, the inverse of getRectangularPoint(). For a
					// rectangular link from (10,10) dropped at (50,30), the candidates are (10,30)
					// at distance 40 and (50,10) at distance 20, so (50,10) wins and (40,0) is
					// stored.
					getModel().setRectangularPoint(getRectangularPoint(Drawing.truncate(ctrlPoint, truncatePoint, snapPoint)).minus(getFrom()));
				}
			});
		}
		if (getModel().getType() == LinkType.bezier) {
			list.add(new ManipulationPoint(getModel(), PointType.CTRL_POINT) {
				// The Bezier handle is kept as an angle offset and a length ratio relative to the
				// from-to line, so it follows the link when its endpoints move.
				private double oldAngle;
				private double oldLength;
				
				@Override
				public Point getLocation() {
					return getBezier(0);
				}

				@Override
				public void dragStarted() {
					oldAngle = getModel().getBezierAngle();
					oldLength = getModel().getBezierLength();
				}

				@Override
				protected UndoRecord createUndoRecord() {
					final double newAngle = getModel().getBezierAngle();
					final double newLength = getModel().getBezierLength();
					return new AbstractUndoRecord("Move Point") {
						public void undo() {
							getModel().setBezierAngle(oldAngle);
							getModel().setBezierLength(oldLength);
						}

						public void redo() {
							getModel().setBezierAngle(newAngle);
							getModel().setBezierLength(newLength);
						}
					};
				}

				@Override
				public void setLocation(Point ctrlPoint, boolean truncatePoint, boolean disableMagnet, SnapPoint snapPoint, DrawContext context) {
					setBezier(ctrlPoint);
				}
			});
			// When both ends coincide the from-to line has no direction, so a second handle sets
			// the base angle used in its place; this check is made only when the handles are
			// built.
			if (getTo().equals(getFrom())) {
				list.add(new ManipulationPoint(getModel(), PointType.CTRL_POINT2) {
					private double oldAngle;
					
					@Override
					public Point getLocation() {
						// Placed at the start point plus the base-angle direction scaled by 4.
						return getFrom().plus(new Point(getModel().getBezierBaseAngle()).scale(4));
					}

					@Override
					public void dragStarted() {
						oldAngle = getModel().getBezierBaseAngle();
					}

					@Override
					protected UndoRecord createUndoRecord() {
						final double newAngle = getModel().getBezierBaseAngle();
						return new AbstractUndoRecord("Move Point") {
							public void undo() {
								getModel().setBezierBaseAngle(oldAngle);
							}
	
							public void redo() {
								getModel().setBezierBaseAngle(newAngle);
							}
						};
					}

					@Override
					public void setLocation(Point ctrlPoint, boolean truncatePoint, boolean disableMagnet, SnapPoint snapPoint, DrawContext context) {
						// Only the direction from the start point to the pointer is kept; its
						// distance is ignored.
						getModel().setBezierBaseAngle(new Line(getFrom(), ctrlPoint).angle());
					}
				});
			}
		}
		return list.toArray(new IManipulationPoint[list.size()]);
	}
	
	protected Point getRectangularPoint() {
		// Turns the stored offset back into absolute coordinates, then re-aligns it with the
		// current endpoints through getRectangularPoint(Point).
		return getRectangularPoint(getModel().getRectangularPoint().plus(getFrom()));
	}

	protected Point getSecondRectangularPoint() {
		// If the first corner shares its x with the start, the path runs vertical, horizontal,
		// vertical and the second corner is (to.x, first.y); otherwise horizontal first. From
		// (0,0) with first corner (0,40) and end (100,80), the second corner is (100,40).
		Point pi = getRectangularPoint();
		Point pf = getFrom();
		Point pt = getTo();
		return pf.getX() == pi.getX() ? new Point(pt.getX(), pi.getY()) : new Point(pi.getX(), pt.getY());
	}
	
	protected Point getRectangularPoint(Point location) {
		Point pf = getFrom();
		// For a rectangular link the candidates come from the start and the point itself, so the
		// result lies on a horizontal or vertical through the start; for a corner link they are
		// the two L-corners between start and end.
		Point pt = getModel().getType() == LinkType.rectangular ? location : getTo();
		Point pm1 = new Point(pf.getX(), pt.getY());
		Point pm2 = new Point(pt.getX(), pf.getY());
		// The nearer candidate wins and a tie gives pm2. Corner example: from (0,0) to (100,50),
		// point (90,5) is about 100.6 from (0,50) and 11.2 from (100,0), giving (100,0).
		return new Line(pm1, location).length() < new Line(pm2, location).length() ? pm1 : pm2;
	}

	// Stores the control point relative to the from-to line: length as a ratio, angle as an offset.
	protected void setBezier(Point ctrlPoint) {
		Link link = getModel();
		Point p1 = getFrom();
		Point p2 = getTo();
		Line directLine = new Line(p1, p2);
		double directAngle;
		double directLength = directLine.length();
		// Coinciding endpoints give a zero-length line; dividing by 1 stores the raw distance, and
		// the base angle stands in for the missing direction.
		if (directLength == 0) {
			directLength = 1;
			directAngle = link.getBezierBaseAngle();
		} else {
			directAngle = directLine.angle();
		}
		Line ctrlLine = new Line(p1, ctrlPoint);
		// From (0,0) to (100,0) with the pointer at (50,50), the stored ratio is 70.71 / 100 =
		// 0.7071.
		link.setBezierLength(ctrlLine.length() / directLength);
		link.setBezierAngle(ctrlLine.angle() - directAngle);
	}
	
	/**
	 * n of 0 gives the control point near the start, any other value the one near the end.
	 */
	private Point getBezier(int n) {
		Link link = getModel();
		Point p1 = getFrom();
		Point p2 = getTo();
		Line directLine = new Line(p1, p2);
		double dAngle = link.getBezierAngle();
		double dLength = directLine.length();
		double directAngle;
		if (dLength == 0) {
			directAngle = link.getBezierBaseAngle();
		} else {
			directAngle = directLine.angle();
		}
		if (dLength == 0)
			dLength = 1;
		
		// The end control point reuses the same length, with its direction turned by pi and the
		// angle offset negated, so both control points sit symmetrically; with a line length of
		// 100 and ratio 0.5 each lies 50 units from its endpoint.
		return n == 0
			? p1.plus(new Point(directAngle + dAngle).scale(dLength * link.getBezierLength()))		
			: p2.plus(new Point(directAngle - Math.PI - dAngle).scale(dLength * link.getBezierLength()));		
	}
	
	/**
	 * Every child is tested and each hit moves the drawing's cursor, so the last linkable child in
	 * getChildren order whose bounds contain the point wins; with no hit the passed cursor comes
	 * back unchanged.
	 */
	private static IDrawingElementView findCursorView(DrawingView drawing, Point location, IDrawingElementView cursor) {
		for (IDrawingElementView child: drawing.getChildren()) {
			if (child.getModel().isLinkable() && child.getShapeBounds(false, null).contains(location)) {
				drawing.setCursor(child);
				cursor = child;
			}
		}
		return cursor;
	}
	
	private static void setFrom(Link link, DrawingView drawing, Point location, SnapPoint snapPoint, boolean truncate, boolean magnet) {
		IDrawingElementView cursor = null;
		if (magnet) 
			cursor = findCursorView(drawing, location, cursor);

		// When not attaching, the stored point comes from the snap point if one is given, else
		// from the location truncated without a snap point, and the drawing's cursor is cleared.
		if (cursor != null) {
			link.setFromObject(cursor.getModel());
		} else {
			drawing.setCursor(null);
			link.setFromObject(null);
			link.setFrom(snapPoint != null ? snapPoint.getPosition() : Drawing.truncate(location, truncate, null));
		}
	}

	private static void setTo(Link link, DrawingView drawing, Point location, SnapPoint snapPoint, boolean truncate, boolean magnet) {
		IDrawingElementView cursor = null;
		if (magnet)
			cursor = findCursorView(drawing, location, cursor);

		// Same rules as setFrom, applied to the end of the link.
		if (cursor != null) {
			link.setToObject(cursor.getModel());
		} else {
			drawing.setCursor(null);
			link.setToObject(null);
			link.setTo(snapPoint != null ? snapPoint.getPosition() : Drawing.truncate(location, truncate, null));
		}
	}
	
	@Override
	public Rectangle getShapeBounds(boolean includeControlPoints, IMeasureContext context) {
		// Bounds use the same clipped connector that is drawn; the context argument is not
		// consulted.
		return getConnector(true).getBoundingRect(includeControlPoints);
	}

	@Override
	public IShape2D getShape() {
		return getConnector(true);
	}
	
	@Override
	public void draw(Point position, DrawContext context) {
		context.getGraphics().setColor(isSelected(context) ? SELECTED_COLOR : getForeColor(context));
		
		double scale = getScale();
		float lineWidth = getFontSize(context);
		// Arrow size scales with line width: a width of 2 with an arrowSize style of 3 gives 6,
		// and with no style the factor is 1.
		double arrowSize = lineWidth * getSafeFloatStyleValue("arrowSize", context, 1F);

		// The stroke is saved and restored so the shared Graphics keeps its previous stroke for
		// whatever draws next.
		Stroke wasStroke = context.getGraphics().getStroke();
		context.getGraphics().setStroke(createStroke(lineWidth, "lineWidth", context));
		
		// The connector is built in model coordinates, then scaled and moved to the drawing
		// position.
		GrUtils.drawArrow(context.getGraphics(), getConnector(true).scale(scale).move(position),
			getArrowSpec((float) arrowSize, "Start"),	
			getArrowSpec((float) arrowSize, "End"));
		context.getGraphics().setStroke(wasStroke);
	}

	@Override
	public Link getModel() {
		return (Link)super.getModel();
	}

	public Point getFrom() {
		Link link = getModel();
		// An attached element wins over the stored point, which is used only when nothing is
		// attached or the element has no view.
		Point objPoint = getObjectPoint(link.getFromObject());
		return objPoint != null ? objPoint : link.getFrom();
	}
	
	public Point getTo() {
		Link link = getModel();
		Point objPoint = getObjectPoint(link.getToObject());
		return objPoint != null ? objPoint : link.getTo();
	}

	private Point getObjectPoint(IDrawingElement obj) {
		if (obj == null)
			return null;
		IDrawingElementView objView = getView(obj);
		// The attachment point is the centre of the element's shape bounds without control points.
		return objView != null ? objView.getShapeBounds(false, null).getCenter() : null;
	}
	
	@Override
	public IDrawingElementView contains(Point location, IMeasureContext context) {
		double scale = getScale();
		// The connector is scaled before measuring, so location is compared in scaled coordinates;
		// a hit closer than MAX_DISTANCE returns this view.
		return getConnector(true).scale(scale).distance(location) < MAX_DISTANCE ? this : null;
	}

	public IConnectorShape getConnector(boolean truncate) {
		Link link = getModel();
		Point from = getFrom();
		Point to = getTo();
		IConnectorShape connector;
		switch (link.getType()) {
		case bezier:
			connector = new Bezier(new Point[] {from, getBezier(0), getBezier(1), to});
			break;
		case corner:
			// If the ends share an x or a y no bend is needed, so a straight line is used.
			if (from.getX() == to.getX() || from.getY() == to.getY())
				connector = new Line(from, to);
			else
				connector = new PolyLine(new Point[] {from, getRectangularPoint(), to});
			break;
		case rectangular:
			connector = new PolyLine(new Point[] {from, getRectangularPoint(), getSecondRectangularPoint(), to});
			break;
		default:
			connector = new Line(from, to);
			break;
		}
		if (truncate) {
			// A link whose two ends are attached to the same element is cut to the part between
			// its two crossings with that element's clip shape; with any other number of crossings
			// it stays uncut.
			if (link.getFromObject() != null && link.getFromObject() == link.getToObject() && getView(link.getFromObject()) != null) {
				IShape2D shape = getView(link.getFromObject()).getClipShape();
				if (shape != null) {
					double[] points = CanonicalConnector.intersectionT(connector, shape);
					if (points.length == 2) {
						Arrays.sort(points);
						connector = connector.getSubsegment(points[0], points[1]);
					}
				}
			} else {
				// Otherwise each attached end is clipped separately against its own element's clip
				// shape.
				if (getView(link.getFromObject()) != null) {
					IShape2D shape = getView(link.getFromObject()).getClipShape();
					if (shape != null)
						connector = CanonicalConnector.clipStart(connector, shape);
				}
				if (getView(link.getToObject()) != null) {
					IShape2D shape = getView(link.getToObject()).getClipShape();
					if (shape != null)
						connector = CanonicalConnector.clipEnd(connector, shape);
				}
			}
		}
		return connector;
	}	
	
	private static class Actions extends DrawingElementView.Actions {
		/**
		 * Indexed by LinkType ordinal, so menu and toolbar code can match an action to the current
		 * type by position.
		 */
		protected Action[] typeActions = new Action[LinkType.values().length];

		public Actions(ActionContext context) {
			super(context);
			for (final LinkType type: LinkType.values()) {
				final String title = type.getTitle(getLocale());
				typeActions[type.ordinal()] = new MyAbstractAction(title, type.getIcon(), s("setLinkType",title)) {
					public void actionPerformed(ActionEvent e) {
						// The type is applied to the first active view; for a prototype the tool's
						// toolbar is refreshed, otherwise listeners are told the active elements
						// changed.
						LinkView linkView = (LinkView) getActiveViews()[0];
						linkView.getModel().setType(type);
						if (isPrototype(e))
							getActiveView(DrawingView.class).updateToolToolbar();
						else
							context.getRichView().fireActiveElementsChanged();
					}
				};
			}
		}

		@Override
		protected Class<? extends IViewElement> getHostClass() {
			return LinkView.class;
		}
	}
	
	private class ContextMenuController extends DrawingElementView.ContextMenuController {
		public ContextMenuController(ActionContext context) {
			super(context);
		}

		private Actions actions;
		@Override
		protected Actions getActions() {
			// Created on first use and reused for the rest of this controller's life.
			if (actions == null)
				actions = new Actions(context);
			return actions;
		}
		
		@Override
		protected void createMenu() {
			super.createMenu();
			menu.add(new JSeparator());
			menu.add(new MenuTitle(s("link")));
			// One radio item per link type, checked where the index equals the link's current type
			// ordinal.
			for (int i = 0; i < getActions().typeActions.length; i++)
				menu.add(new RadioButtonMenuItem(getActions().typeActions[i], getModel().getType().ordinal() == i));
		}
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent e) {
		return (new ContextMenuController(context)).getContextMenu();
	}

	@Override
	public boolean hasToolbar() {
		return true;
	}
	
	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] toolbars) {
		// Only the first passed toolbar is used, so toolbars must hold at least one element.
		return new JToolBar[] {new ToolbarController(context, toolbars[0]).getToolbar()};
	}

	private static class ToolBar extends DrawingElementView.ToolBar {
		public ToolBar(String title, Actions actions) {
			super(title);
		}

		/**
		 * Filled by fillToolbar; update reads every slot, so it must run only after the toolbar
		 * has been filled.
		 */
		public ToolbarButton[] typeButtons =  new ToolbarButton[LinkType.values().length];
		
		@Override
		public void update(ViewElement.Actions actions, IViewElement element) {
			super.update(actions, element);
			for (int i = 0; i < typeButtons.length; i++) {
				typeButtons[i].setSelected(((LinkView)element).getModel().getType().ordinal() == i);
			}
		}
	}

	private class ToolbarController extends DrawingElementView.ToolbarController {
		public ToolbarController(ActionContext context, JToolBar toolbar) {
			super(context, toolbar, "link");
		}
		
		private Actions actions;
		
		@Override
		protected Actions getActions() {
			if (actions == null)
				actions = new Actions(context);
			return actions;
		}
		
		@Override
		protected JToolBar createToolbar(String title) {
			return new ToolBar(title, getActions());
		}
		
		@Override
		protected void updateExistingToolbar() {
			super.updateExistingToolbar();
			// Re-marks the type button that matches the current link type.
			getToolbar().update(getActions(), LinkView.this);
		}
		
		@Override
		public ToolBar getToolbar() {
			return (ToolBar)toolbar;
		}
		
		@Override
		public void fillToolbar() {
			super.fillToolbar();
			toolbar.addSeparator();
			toolbar.add(new ToolbarButton(getActions().actionForeColor));
			toolbar.addSeparator();
			
			// Each button is kept in typeButtons so later updates can change which one is
			// selected.
			for (int i = 0; i < getActions().typeActions.length; i++)
				toolbar.add(getToolbar().typeButtons[i] = new ToolbarButton(getActions().typeActions[i], i == getModel().getType().ordinal()));

			toolbar.addSeparator();
			addArrowIcons();
		}
	}
	
	public static class DrawingTool extends DrawingView.PrototypeDrawingTool {
		private Link prototype;
		/**
		 * The link being created by the current drag; null between drags.
		 */
		private Link instance;
		
		public DrawingTool(Link prototype, IMeasureContext context) {
			super(prototype, context);
			this.prototype = prototype;
		}
		
		@Override
		public Link getInstance() {
			return instance;
		}
		
		@Override
		public boolean processMouseDrag(Point start, Point finish, DrawContext context, boolean truncate, boolean disableMagnet, SnapPoint snapPoint) {
			DrawingView drawing = getDrawing(context);
			// The first drag event clones the prototype, fixes its start at the drag origin, adds
			// it to the drawing and selects it; every event, the first included, moves its end to
			// the pointer.
			if (instance == null) {
				instance = CloneContext.clone(prototype);
				setFrom(instance, drawing, start, null, truncate, !disableMagnet);
				drawing.getModel().addChild(instance);
				context.getRichView().setSelectedElements(instance.locateView(drawing));
			}
			// The snapPoint argument is not passed on, so both ends use the mouse positions,
			// truncated when asked.
			setTo(instance, drawing, finish, null, truncate, !disableMagnet);
			drawing.repaint(context);
			return true;
		}

		@Override
		public boolean processMouseClick(Point location, MouseEvent e, ActionContext context) {
			// A click ends any link in progress without firing a change.
			instance = null;
			return true;
		}

		@Override
		public void finishMouseDrag(DrawContext context) {
			// The change is fired once, when the drag ends, rather than on each move; clearing
			// instance lets the next drag start a new link.
			if (instance != null) {
				instance.fireChange();
				instance = null;
			}
		}
		
		@Override
		public void updateToolbar(final ViewElement.ToolBar toolbar, ActionContext context) {
			toolbar.removeAll();
			// Builds the toolbar against the prototype: its Actions report prototypeView as the
			// only active view, so type and arrow actions act on the prototype.
			new ToolbarControllerBase(context, toolbar, "New Link") {
				private Actions actions;
				
				@Override
				protected Actions getActions() {
					if (actions == null)
						actions = new Actions(this.context) {
							@Override
							public IViewElement[] getActiveViews() {
								return new IViewElement[] {prototypeView};
							}
						};
					return actions;
				}
				
				@Override
				public void fillToolbar() {
					super.fillToolbar();
					this.toolbar.add(new ToolbarButton(getActions().actionForeColor));
					this.toolbar.addSeparator();
					for (LinkType type: LinkType.values())
						this.toolbar.add(new ToolbarButton(getActions().typeActions[type.ordinal()], type == prototype.getType()));

					this.toolbar.addSeparator();
					// Each arrow drop-down opens at the prototype's current arrow style,
					// defaulting to none.
					this.toolbar.add(new DropDownButton(getActions().actionsStartArrow).setIndex(ViewElement.getStyleValue(prototypeView, "arrowStartStyle", this.context, ArrowStyle.none).ordinal()));
					this.toolbar.add(new DropDownButton(getActions().actionsEndArrow).setIndex(ViewElement.getStyleValue(prototypeView, "arrowEndStyle", this.context, ArrowStyle.none).ordinal()));
				}
			}.fillToolbar();
		}
	}
}
