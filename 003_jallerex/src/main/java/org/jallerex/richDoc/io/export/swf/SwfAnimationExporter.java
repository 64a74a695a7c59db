/*
 * Renders a drawing's animation frame by frame into an SWF file at 30 frames per second. export()
 * samples the timeline every 1000/30 ms; for each sample it updates the animation, measures and
 * draws the drawing view through an SwfGraphics, shows the frame, and removes that frame's
 * objects. Without looping, it first records the SwfButton views as shapes, adding a button if the
 * drawing has none. Near the end it places a replay button and a stop action. Progress goes to an
 * optional Notification.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.SwfButton;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.drawing.view.SwfButtonView;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.math.MathUtils;

public class SwfAnimationExporter {
	/**
	 * Called after each frame with the frame index and the total frame count.
	 */
	public interface Notification {
		void notify(int current, int total);
	}
	private int duration;

	private Drawing drawing;

	private Animation animation;

	private double timeScale=1;

	private File file;

	private Color background;

	private Notification notification;

	private Rectangle bounds;

	private StyleFileChain chain;

	private boolean loop;

	private boolean showButtons;

	public SwfAnimationExporter(File file,int duration, Drawing drawing, Color background, StyleFileChain chain, boolean showButtons, boolean loop) {
		this.file=file;
		this.duration=duration;
		this.drawing=drawing;
		this.background=background;
		this.chain=chain;
		this.showButtons=showButtons;
		this.loop=loop;
	}
	public SwfAnimationExporter setNotification(Notification notification) {
		this.notification=notification;
		return this;
	}

	public void export() throws IOException {
		animation=drawing.getAnimation();

		RichView view = new RichView();
		view.setStyles(chain);
		view.setDocument(drawing.getDocument());
		SwfWriter writer=new SwfWriter(file);
		float frameRate=30f;
		writer.writeHeader(new Rectangle(-1,-1,202,202),frameRate);
		writer.setBackgroundColor(background);

		DrawingView dview=(DrawingView) view.locateView(drawing);
		dview.setLocation(Point.ZERO);
		double delta=1000./frameRate;

		int play=0;

		// Buttons are drawn only for non-looping output, whatever showButtons was given.
		showButtons=!loop;

		ArrayList<Double> nodes = new ArrayList<Double>();
		// Frame times run from 0 in steps of 1000/30 ms while below duration/timeScale; for
		// example, a duration of 50 gives times 0 and 33.3.
		for(double time=0;time<duration/timeScale;time+=delta){
			nodes.add(time);
		}

		// add a dummy button
		SwfButton button=drawing.getFirstGrandchildOfType(SwfButton.class);
		SwfButton autoButton=null;

		if(button==null){
			autoButton=new SwfButton();
		}

		SwfGraphics g=writer.createGraphics();
		DrawContext dcontext=new DrawContext(g, null, view,null,null, false, true);


		int[] startButton=null;
		SwfButtonView[] buttons=new SwfButtonView[0];

		if(showButtons){
			animation.update(0L);
			dview.measure(0, dcontext);
			// A generated button is added to the drawing and placed above its top-left by the
			// button's height in drawing units plus a 0.3 gap. Layout is then invalidated and
			// re-measured so that the new child is included.
			if(autoButton!=null){
				drawing.addChild(autoButton);
				Point topLeft=dview.getTopLeft();
				IDrawingElementView bview=dview.getView(autoButton);
				bview.measure(dcontext);
				double gap=0.3;
				autoButton.setUpperLeft(topLeft.minus(0,bview.getSize().getHeight()/dview.getScale()+gap));
				bview.invalidateLayout();
				dview.invalidateLayout();
				dview.measure(0, dcontext);
			}		
			dview.draw(Point.ZERO, dcontext);

			Rectangle bounds=dview.getBounds();
			bounds=bounds.offset(Point.ZERO);
			Point origin=
				bounds.getTopLeft().
					minus(dview.getTopLeft().scale(dview.getScale())).
					plus(dview.getMarginInsets(dcontext).getTopLeft()
			);

			buttons = dview.getAllChildrenOfType(SwfButtonView.class);
			for(SwfButtonView v:buttons){
				// startButton keeps the normal and hover shape ids of the last button view.
				startButton = drawButton(g, dcontext, origin, v);
			}
		}


		for(Double d:nodes){
			double time=d;

			// Depths restart on every frame because the previous frame's objects are removed after
			// showFrame.
			g.resetDepth();

			animation.update(Math.round(time));
			dview.measure(0, dcontext);
			dview.draw(Point.ZERO, dcontext);

			// Marks the second-to-last time; a single frame time marks itself.
			boolean lastFrame = nodes.get(Math.max(0,nodes.size()-2)).equals(time);

			// Runs only without looping, the same condition under which startButton was filled
			// above.
			if(!loop && lastFrame){
				new PlaceObject2(writer, g.assignDepth()).
					setMatrix(AffineTransform.getTranslateInstance(dview.getBounds().getLeft(),dview.getBounds().getTop()-5)).
					setCharacterId(play).
					write();
				// The button's actions jump to frame 0 and play, restarting the animation. The
				// stop action then halts playback on this frame.
				new PlaceObject2(writer, g.assignDepth()).
					setCharacterId(
						writer.defineButton(new ActionRecord[]{
							new ActionRecord(SwfWriter.ActionCode.ActionGotoFrame, 0),
							new ActionRecord(SwfWriter.ActionCode.ActionPlay),
						},createButtonRecords(startButton))
					).
					write();
				writer.doAction(SwfWriter.ActionCode.ActionStop);
			}

			writer.showFrame();
			// Clears every depth used this frame so the next frame is drawn from scratch.
			writer.removeObjects(g.getDepth());

			if(notification!=null){
				notification.notify(MathUtils.round(time/delta),MathUtils.round(duration/timeScale/delta));
			}
		}

		// Kept for getBounds, which returns null until export has run.
		bounds=dview.getBounds().inflate(2,2);

		writer.finalize(bounds);
	}

	private ButtonRecord[] createButtonRecords(int[] startButton) {
		// The up state uses the normal shape. Hover and down both use the hover shape, with hover
		// shifted by one unit.
		return new ButtonRecord[]{
				// up state
				new ButtonRecord(true, false, false, true, startButton[0], 0, new AffineTransform()),
				// hover state
				new ButtonRecord(false, true, false, false, startButton[1], 0, AffineTransform.getTranslateInstance(1, 1)),
				// down state
				new ButtonRecord(false, false, true, false, startButton[1], 0, AffineTransform.getTranslateInstance(0, 0)),
			};
	}

	/**
	 * Records the button twice, normal and hover, each as its own shape, and returns their
	 * character ids in that order.
	 */
	private int[] drawButton(SwfGraphics g, DrawContext dcontext, Point origin, SwfButtonView v) {
		g.startShape();
		v.drawButton(origin, dcontext,false);
		int normal=g.endShape(false);

		g.startShape();
		v.drawButton(origin, dcontext,true);		
		int hover=g.endShape(false);

		return new int[]{normal,hover};
	}

	public Rectangle getBounds(){
		return bounds;
	}

	public SwfAnimationExporter setTimeScale(double timeScale) {
		this.timeScale=timeScale;
		return this;
	}
}
