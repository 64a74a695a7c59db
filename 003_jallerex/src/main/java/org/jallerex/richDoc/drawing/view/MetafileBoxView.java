/*
 * Renders a MetafileBox by replaying its recorded binary drawing commands into the Swing
 * Graphics2D, and adds an editor entry to the element's context menu. draw moves the origin to the
 * box location at drawing scale. It then shifts and scales by drawing scale times model scale, so
 * the stored bounding box's top-left corner lands there, and plays every parsed action onto a
 * PlaybackContext. Bounds and hit testing come straight from the model bounds, and there are no
 * manipulation points. The context menu controller builds its Actions lazily; the edit action
 * opens a MetafileBoxEditor in an OK/Cancel dialog and writes the result into the model when the
 * dialog returns true.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.jallerex.richDoc.drawing.model.MetafileBox;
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
import org.jallerex.utils.io.MyByteArrayInputStream;
import org.jallerex.utils.printing.BinaryFilePlaybackParser;
import org.jallerex.utils.printing.PlaybackAction;
import org.jallerex.utils.printing.PlaybackContext;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;

/**
 * A {@code MetafileBoxView}-instance is the visualization of
 * a {@code MetafileBox} instance.
 */
public class MetafileBoxView extends DrawingElementView
{

	public MetafileBoxView( IContentElement logicalElement,
			ICompoundViewElement vcontainer, IStyles styles )
	{
		super( logicalElement, vcontainer, styles );
	}

	
	/**
	 * Manipulation points does not exist.
	 */
	@Override
	public IManipulationPoint[] getManipulationPoints() {
		// An empty array, not null, so callers can loop over it without a check.
		return new IManipulationPoint[0];
	}
	
	@Override
	public Rectangle getShapeBounds(boolean fuzzyForManipulation, IMeasureContext measureContext) {
		// The fuzzy flag and measure context are ignored, and the bounds are returned in model
		// units, unscaled; contains applies the drawing scale itself.
		return getModel().getBounds();
	}
	
	@Override
	public MetafileBox getModel() {
		return (MetafileBox) super.getModel();
	}
	
	public IShape2D getShape() {
		// Passing null as measure context works because getShapeBounds never reads it.
		return getShapeBounds(false, null);
	}

	/**
	 * Standard containment test: 
	 * Checks if the given point is inside this box. 
	 * 
	 */
	@Override
	public IDrawingElementView contains(Point positionInParentCoordinates, IMeasureContext measureContext) {
		// Bounds are in model units and the point is in parent coordinates, so the bounds are
		// scaled by the drawing scale first; at scale 2 a corner at (10,10) is tested at (20,20).
		final Rectangle scaledBounds = getShapeBounds(false, measureContext).scale(getDrawing().getScale());
		if( scaledBounds.contains(positionInParentCoordinates) )
			return this;
		return null;
	}
	
	//********************************************************************************
	//Actions
	//********************************************************************************
	private static class Actions extends DrawingElementView.Actions {
		/**
		 * Created once by build and wrapped in a menu item by createMenu.
		 */
		protected Action actionShowEditor;

		public Actions(ActionContext context) {
			super(context);
			build();
		}

		@Override
		protected Class< ? extends IViewElement > getHostClass() {
			return MetafileBoxView.class;
		}

		private void build() {
			actionShowEditor = new MyAbstractAction("Edit Metafile", 
					"Opens the Metafile Box Editor") {

				public void actionPerformed(ActionEvent e) {
					// The editor works on the clicked view's model; the model only changes if the
					// dialog is confirmed.
					MetafileBoxView box = getActiveView(MetafileBoxView.class);
					MetafileBoxEditor editor =  
						new MetafileBoxEditor(box.getModel());  
					if( MyDialog.launchOkCancelDialog(context.getRichView(), "Metafile Box Editor", 
							editor, editor.getLayoutInfos()) ) {
						// Data and bounding box are replaced together, because draw uses the box's
						// top-left corner to position the replayed data.
						box.getModel().setNewContent(editor.getData(), editor.getBoundingBox());
					}
				}
			};
		}
	}

	@Override
	public JComponent[] getContextMenu(ActionContext actionContext, MouseEvent mouseEvent) {
		return new ContextMenuController(actionContext).getContextMenu();
	}
	
	/**
	 * Gives the context menu
	 * 
	 */
	private class ContextMenuController extends DrawingElementView.ContextMenuController {
		private Actions actions;

		public ContextMenuController(ActionContext context) {
			super(context);
		}

		@Override
		protected Actions getActions() {
			// Built on first request and then reused for the life of this controller.
			if( actions == null )
				actions = new Actions(context);
			return actions;
		}

		@Override
		protected void createMenu() {
			// The base entries come first, and the metafile section is appended after a separator
			// and a title.
			super.createMenu();
			menu.add( new JSeparator() );
			menu.add( new MenuTitle("Metafile Box") );
			menu.add( new JMenuItem( actions.actionShowEditor ));
		}
	}
	
	
	//********************************************************************************
	//Drawing 
	//********************************************************************************
	@Override
	public void draw(Point locationInParentCoordinates, DrawContext context) {
		try {
			double scale = getDrawing().getScale();
			double mscale = getModel().getScale();
			// The model location is in model units; e.g. location (5,5) at drawing scale 2 moves
			// the origin by (10,10).
			locationInParentCoordinates = locationInParentCoordinates.plus( getModel().getLocation().scale(scale));
			Graphics2D g = context.getGraphics();
			// Transform, stroke, clip and the fractional-metrics hint are saved so the finally
			// block can put them back; otherwise the playback's state would leak into later
			// elements.
			AffineTransform oldT = g.getTransform();
			Stroke oldStroke = g.getStroke();
			
			Rectangle bbox = getModel().getBoundingBox();
			if( context.isSelectedElement(this) ) {
				// The selection highlight is drawn in parent coordinates before the transform
				// changes: filled translucent, then outlined, at the size of the model bounds
				// times the drawing scale.
				java.awt.geom.Rectangle2D.Double toAwt = new Rectangle( locationInParentCoordinates, getModel().getBounds().getSize().scale(scale)).toAwt();
				g.setColor( SELECTED_COLOR_VERY_TRANSPARENT );
				g.fill( toAwt );
				g.setColor( SELECTED_COLOR );
				g.draw( toAwt );
			}
			Shape oldC = g.getClip();

			// Recorded content is scaled by the model scale and then by the drawing scale; e.g. 2
			// × 0.1 gives 0.2.
			double tscale = scale * mscale;
			// Subtracting the scaled top-left of the bounding box puts the content's own corner,
			// not the metafile origin, on the box location.
			g.translate( locationInParentCoordinates.getX() - bbox.getLeft() * tscale, locationInParentCoordinates.getY() - bbox.getTop() * tscale);
			g.scale( tscale, tscale );
			Object oldM = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			try {
				// The data is parsed again on each paint, and each action is applied in queue
				// order to a context that wraps the transformed graphics.
				BinaryFilePlaybackParser p = new BinaryFilePlaybackParser( new MyByteArrayInputStream(getModel().getData()) );
				PlaybackContext ctx = new PlaybackContext(g);
				for( PlaybackAction a : p.getActionQueue() )
					a.apply(ctx);
			}
			finally {
				g.setTransform( oldT );
				g.setClip( oldC );
				g.setStroke( oldStroke );
				g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldM);
			}

		}
		catch (IOException e) {
			// A read failure is printed and not rethrown, so painting of the other elements goes
			// on.
			e.printStackTrace();
		}
	}

}
