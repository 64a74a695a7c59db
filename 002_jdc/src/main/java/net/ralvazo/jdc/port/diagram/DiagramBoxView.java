/*
 * Presents a DiagramBox model as a resizable element inside a rich document. measure and draw both
 * switch the graphics to a 100-point Arial font and scale it by font size / 100 times the model
 * scale, so bounds that depend on text metrics while measuring match what is painted. measure
 * stores the diagram's natural size in diagramSize, which the bottom-right control point later
 * uses to turn a dragged width into a model scale. The toolbar spinner and the control point both
 * write the model scale. Dragging the point calls RichDocEditorToolbar.update, while a spinner
 * edit invalidates the parent view.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.view.DrawingElementView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.drawing.view.ManipulationPoint;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.ToolbarSpinner;

public class DiagramBoxView extends DrawingElementView
{
	/**
	 * Diagram size as measured under the 100-point font and diagram scale. measure sets it, and
	 * the control point reads it to convert a drag into a scale.
	 */
	private Size diagramSize;

	public DiagramBoxView(IContentElement contentElement, ICompoundViewElement parent,
			IStyles styles)
	{
		super(contentElement, parent, styles);
	}

	@Override
	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context)
	{
		// Model bounds are multiplied by font size over view scale, the same factor the control
		// point divides back out.
		return getModel().getBoundingRect().scale(getFontSize(context) / getScale());
	}

	@Override
	public IShape2D getShape()
	{
		return getShapeBounds(false, null);
	}

	@Override
	public DiagramBox getModel()
	{
		return (DiagramBox)super.getModel();
	}

	@Override
	public IManipulationPoint[] getManipulationPoints()
	{
		// The single control point sits at the bottom-right corner of the bounds, and dragging it
		// changes the model scale rather than a width.
		return new ManipulationPoint[] { new ManipulationPoint(getModel(), IManipulationPoint.PointType.CTRL_POINT) {
			@Override
			public Point getLocation()
			{
				return getShapeBounds(false, null).getBottomRight();
			}

			@Override
			public void setLocation(Point location, boolean smooth, boolean ctrl,
					SnapPoint snapPoint, DrawContext context)
			{
				Size newSize = new Size(location.minus(getShapeBounds(false, context).getTopLeft()));
				// Gives the dragged width per hundredth of the diagram width, corrected by view
				// scale over font size. Example: diagramSize width 2000 and font size equal to
				// view scale with a dragged width of 30 give 30 / 20 = 1.5. This relies on measure
				// having already set diagramSize.
				double scale = (newSize.getWidth() / (diagramSize.getWidth() / 100.0))
						* DiagramBoxView.this.getScale() / DiagramBoxView.this.getFontSize(context);
				if (!smooth)
				{
					scale = MathUtils.truncate(scale, 0.1);
				}
				// The model and toolbar are touched only when the scale really changed, so
				// repeated drag events at the same value cause no refresh.
				if (scale != DiagramBoxView.this.getModel().getScale())
				{
					DiagramBoxView.this.getModel().setScale(scale);
					RichDocEditorToolbar.update();
				}
			}
		} };
	}

	@Override
	public boolean isRectangular()
	{
		return true;
	}

	@Override
	public Size measure(double width, IMeasureContext context)
	{
		return measure(context);
	}

	@Override
	public Size measure(IMeasureContext context)
	{
		// The size is computed once and then returned from the cache while it stays set.
		if (size == null)
		{
			Graphics2D g = context.getGraphics();

			Font oldFont = g.getFont();
			// Uses the same font as draw, so tag bounds taken from font metrics match the painted
			// text.
			g.setFont(new Font("Arial", Font.PLAIN, 100));

			AffineTransform old = g.getTransform();

			scaleToDiagram(g);

			diagramSize = getModel().getDiagram().getBoundingRect(context).getSize();
			// The model keeps one hundredth of the measured diagram size.
			getModel().setSize(diagramSize.scale(0.01));

			Rectangle b = getShapeBounds(false, context).scale(getDrawing().getScale());

			// Transform and font are restored, so measuring leaves the shared graphics context
			// unchanged.
			g.setTransform(old);
			g.setFont(oldFont);

			size = b.getSize();
		}
		return size;
	}

	private void scaleToDiagram(Graphics2D g)
	{
		double fontSize = getFontSize(null);
		// Example: font size 12 and model scale 1.5 give 0.18, so the 100-point font paints at 18
		// points.
		double scale = fontSize / 100.0 * getModel().getScale();
		g.scale(scale, scale);
	}

	@Override
	public void draw(Point location, DrawContext context)
	{
		Diagram diagram = getDiagram(context);

		Graphics2D g = context.getGraphics();
		AffineTransform old = g.getTransform();
		// Outer bounds in document coordinates, used for the selection fill and the editing
		// outline.
		Rectangle b = getShapeBounds(false, context).scale(getDrawing().getScale()).move(location);

		boolean sel = isSelected(context);
		if (sel)
		{
			g.setColor(SELECTED_COLOR_TRANSPARENT);
			g.fill(b.toAwt());
		}

		Font oldFont = g.getFont();
		Stroke oldStroke = g.getStroke();

		g.setStroke(new BasicStroke(10.0f));
		g.setFont(new Font("Arial", Font.PLAIN, 100));

		double s = getDrawing().getScale();
		// Moves to the model position, multiplied by the drawing scale, before scaling down to the
		// diagram.
		g.translate(location.getX() + getModel().getPosition().getX() * s, location.getY()
				+ getModel().getPosition().getY() * s);
		g.setColor(Color.BLACK);

		scaleToDiagram(g);

		Rectangle rect = diagram.getBoundingRect(context);
		// Shifts so that the diagram's top-left corner lands at the translated origin.
		g.translate(-rect.getLeft(), -rect.getTop());

		diagram.draw(context, this);

		// The transform is restored before the editing outline, so the outline is drawn in
		// document coordinates with thin strokes.
		g.setTransform(old);

		if (getDrawing().isBeingEditted(context))
		{
			context.getGraphics().setStroke(new BasicStroke(0.1f));
			context.getGraphics().setColor(Color.BLACK);
			context.getGraphics().draw(b.toAwt());
			context.getGraphics().setStroke(new BasicStroke(0.5f));
			// A cross marks each corner point of the bounds, and one more marks the center.
			for (Point p : b.getPoints())
			{
				drawCross(context.getGraphics(), p);
			}
			drawCross(context.getGraphics(), b.getCenter());
		}

		g.setStroke(oldStroke);
		g.setFont(oldFont);
	}

	@Override
	public IDrawingElementView contains(Point point, IMeasureContext context)
	{
		// A point counts as a hit when it lies within 5 units of the scaled bounds.
		return getShapeBounds(false, context).scale(getDrawing().getScale()).distance(point) < 5.0
				? this : null;
	}

	private Diagram getDiagram(DrawContext context)
	{
		Diagram diagram = getModel().getDiagram();
		return diagram;
	}

	private static class Actions extends DrawingElementView.Actions
	{
		public Actions(ActionContext context)
		{
			super(context);
			build();
		}

		@Override
		protected Class<? extends IViewElement> getHostClass()
		{
			return DiagramBoxView.class;
		}

		private void build()
		{
		}
	}

	@Override
	public boolean hasToolbar()
	{
		return true;
	}

	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbar)
	{
		// Reads oldToolbar[0], so the caller must pass an array with at least one slot.
		return new JToolBar[] {
				new ToolbarController(context, oldToolbar[0]).getToolbar() };
	}

	private static class ToolBar extends DrawingElementView.ToolBar
	{
		public ToolbarSpinner fieldScale;

		public ToolBar(String name)
		{
			super(name);
		}

		public void update(Actions actions, IViewElement view)
		{
			super.update(actions, view);
		}
	}

	private class ToolbarController extends DrawingElementView.ToolbarController
	{
		private Actions actions;

		public ToolbarController(ActionContext context, JToolBar oldToolbar)
		{
			super(DiagramBoxView.this, context, oldToolbar, "diagram");
		}

		@Override
		protected Actions getActions()
		{
			if (actions == null)
			{
				actions = new Actions(context);
			}
			return actions;
		}

		@Override
		protected JToolBar createToolbar(String name)
		{
			return new ToolBar(name);
		}

		@Override
		protected void updateExistingToolbar()
		{
			super.updateExistingToolbar();
			// The scale is shown as a percentage, so scale 1.5 shows 150. setValueNoNotify keeps
			// the change listener from writing the value back.
			getToolbar().fieldScale.setValueNoNotify(
					MathUtils.round(((DiagramBox)getActiveViews()[0].getModel()).getScale() * 100.0));
			getToolbar().update(getActions(), DiagramBoxView.this);
		}

		@Override
		public ToolBar getToolbar()
		{
			return (ToolBar)toolbar;
		}

		@Override
		public void fillToolbar()
		{
			super.fillToolbar();

			toolbar.addSeparator();

			// Percent spinner that starts at 100 and ranges from 10 to 1000 in steps of 10, which
			// means scale 0.1 to 10.
			ToolbarSpinner spinner = new ToolbarSpinner(
					new SpinnerNumberModel(100, 10, 1000, 10));
			spinner.setToolTipText("Scale");
			toolbar.add(getToolbar().fieldScale = spinner);
			spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e)
				{
					// Skips values set programmatically, such as the one set by
					// updateExistingToolbar.
					if (!getToolbar().fieldScale.isSettingValue())
					{
						((DiagramBox)getActiveViews()[0].getModel())
								.setScale((Integer)getToolbar().fieldScale.getValue() / 100.0);
						// A value of 150 becomes scale 1.5 on the first active view's model. That
						// view's parent is then invalidated.
						getRichView().invalidateElement(getActiveViews()[0].getParent());
					}
				}
			});
		}
	}

	@Override
	public void invalidateContent(IMeasureContext context, boolean invalidateChildrenLayout)
	{
		invalidateLayout();
		super.invalidateContent(context, invalidateChildrenLayout);
	}
}
