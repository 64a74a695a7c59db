/*
 * A Swing panel for cleaning up a scanned raster image. The user drags out or adjusts a focus
 * rectangle and fills it with the background color by pressing Delete, or straightens the image
 * with an interactive rotation cross. The inner Editor paints the image, the dashed rectangle and,
 * while compensateRotationInfo is set, the cross. The mouse adapter sends presses and drags to the
 * cross when it is set, and to rectangle editing otherwise. Committing a rotation replaces image
 * under a progress dialog. The focus rectangle is kept in image pixels and multiplied by scale for
 * display and hit testing.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

import org.jallerex.richDoc.app.ScratchPadFrame;
import org.jallerex.utils.bitmap.ImageSpatialTransformerFast;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.swing.MouseAdapter;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySwingUtils;

public class RasterImageEditor extends MyPanel{
	/**
	 * deleteRectangle writes into this image directly; a committed rotation replaces it with a new
	 * one.
	 */
	private BufferedImage image;
	private Editor editor;
	
	/**
	 * Does not track the viewport size, so the scroll pane shows scrollbars when the image is
	 * larger than the 800×600 viewport.
	 */
	private class Editor extends JComponent implements Scrollable {
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return new Dimension(800, 600);
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			return 10;
		}

		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			return 100;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.drawImage(image, 0, 0, null);
			paintFocusRectangle((Graphics2D) g);
		}

		private void paintFocusRectangle(Graphics2D g) {
			if( focusRectangle != null ) {
				// The outline is drawn twice with the same dash pattern, the second time offset by
				// 5, so black and white dashes alternate and the outline shows on both light and
				// dark pixels.
				g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5, 5}, 0));
				g.setColor( new Color(0, 0, 0, 128) );
				// Converts from image pixels to screen units.
				java.awt.Rectangle fr = focusRectangle.scale(scale).toAwtRound();
				g.draw( fr );
						
				g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5, 5}, 5));
				g.setColor( new Color(255, 255, 255, 128) );
				g.draw( fr );
			}
			if( compensateRotationInfo != null )
				compensateRotationInfo.paint( g );
		}

		@Override
		public Dimension getPreferredSize() {
			// Image pixel size, without scale applied.
			return new Dimension( image.getWidth(), image.getHeight() );
		}
		
	}
	
	
	public RasterImageEditor(BufferedImage image) {
		super( new BorderLayout() );
		this.image = image;
		// Focusable so that the Delete listener gets key events once a press has requested focus.
		add( new JScrollPane(editor = new Editor()) );
		editor.setFocusable( true );
		installMouseAdapter();
		installKeyAdapter();
		add( createMenuBar(), BorderLayout.PAGE_START );
	}
	
	
	protected void doubleClick(MouseEvent e) {
		// Does nothing unless a rotation is in progress.
		if( compensateRotationInfo != null )
			compensateRotationInfo.commit();
	}


	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu tools = new JMenu("Scanned Image");
		tools.add( new AbstractAction("Compensate Rotation") {
			public void actionPerformed(ActionEvent e) {
				compensateRotation();
			}
		});
		bar.add( tools );
		return bar;
	}

	/**
	 * Saves all information for a interactive rotation. 
	 */
	private class CompensateRotationInfo {
		private Point center;
		/**
		 * Rotation of the cross around center, in radians.
		 */
		private double angle = 0;

		public boolean isOnHorizontal(Point point) {
			// Tests the line with constant x through center. It is stretched to ten times the
			// panel height so it spans the view at any angle, then rotated, and a point within 5
			// pixels counts as on it.
			return  new Line(center.getX(), -10*getHeight(), center.getX(), 10*getHeight()).rotate(center, angle).distance( point ) < 5;
		}

		public void commit() {
			// Cleared first, so painting and mouse handling go back to rectangle mode while the
			// transform runs.
			compensateRotationInfo = null;
			ProgressDialog.doLengthyOperation( RasterImageEditor.this, "Transforming...", new Runnable() {
				public void run() {
					AffineTransform t = new AffineTransform();
					// Rotates by minus the cross angle; the pivot's y is taken as image height
					// minus center y, and white is passed to doTransform.
					t.rotate(-angle, center.getX(), image.getHeight() - center.getY() );
					image = new ImageSpatialTransformerFast( image, t ).doTransform( Color.WHITE );
					repaint();
				}
			});
		}

		public boolean isOnVertical(Point point) {
			// Same test for the line with constant y through center.
			return new Line(-10*getWidth(), center.getY(), 10*getWidth(), center.getY()).rotate(center, angle).distance( point ) < 5;
		}

		public void paint(Graphics2D g) {
			// The transform is restored afterwards so the rotation does not carry over into later
			// painting.
			final AffineTransform t = g.getTransform();
			g.rotate(angle, center.getX(), center.getY());
			MySwingUtils.setAntialiasing(g, true);
			g.setColor( Color.BLACK );
			g.setStroke( new BasicStroke(0.3f) );
			g.draw( new Line(center.getX(), -10*getHeight(), center.getX(), 10*getHeight()).toAwt() );
			g.draw( new Line(-10*getWidth(), center.getY(), 10*getWidth(), center.getY()).toAwt() );
			g.setTransform( t );
		}

		/** 
		 * Gives the cursor type for the given mouse event:
		 * Coming from the specific point the cursor is 
		 * different.
		 * 
		 * @param e 
		 *        the {@code MouseEvent} 
		 * @return
		 *         the CURSOR type
		 * @see Cursor
		 */
		public int getCursor(MouseEvent e) {
			// Near exactly one line gives a resize cursor; near both (the crossing) or near
			// neither gives the move cursor.
			boolean h = isOnHorizontal(new Point( e.getPoint() ));
			boolean v = isOnVertical(new Point( e.getPoint() ));
			if( h && !v )
				return Cursor.W_RESIZE_CURSOR;
			if( v && !h )
				return Cursor.N_RESIZE_CURSOR;
			return Cursor.MOVE_CURSOR;
		}

		public void processDrag(Point p, Point newCenter, boolean h, boolean v) {
			final Vector delta = p.diff( center );
			// Dragging the constant-y line sets the angle of the center-to-mouse vector, with its
			// sign folded so both sides agree: (10,10) and (-10,-10) both give 45°. Dragging the
			// other line measures from the y axis, e.g. (-10,10) gives 45°. Otherwise the cross
			// moves to newCenter.
			if( v && !h )
				angle = delta.getDx() > 0? Math.atan2( delta.getDy(), delta.getDx() ) :
						Math.atan2( -delta.getDy(), -delta.getDx() );
			else
				if( !v && h ) {
					angle = delta.getDy() > 0? Math.atan2( -delta.getDx(), delta.getDy() ) :
						Math.atan2( delta.getDx(), -delta.getDy() );
				}
				else
					center = newCenter;
			System.out.println(Math.toDegrees( angle ));
			repaint();
		}
	}
	
	/**
	 * Information for an interactive rotation process:
	 * The angle and the position of the cross showing
	 * how drawing the lines for visualization
	 */
	private CompensateRotationInfo compensateRotationInfo;

	
	/**
	 * Activates the rotation process by adding
	 * the {@link CompensateRotationInfo}. This
	 * causes to show the interactive lines for 
	 * determining the rotation angle.
	 * 
	 */
	protected void compensateRotation() {
		compensateRotationInfo = new CompensateRotationInfo();
		// The cross starts at the image center with angle 0.
		compensateRotationInfo.center = new Point( image.getWidth()/2, image.getHeight()/2 );
		repaint();
	}

	
	
	//********************************************************************************
	//KeyAdapter
	//********************************************************************************
	private void installKeyAdapter() {
		editor.addKeyListener( new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only the Delete key is handled.
				if( e.getKeyCode() == KeyEvent.VK_DELETE)
					deleteRectangle();
			}
		});
	}
	
	/**
	 * The color that deleteRectangle writes into cleared pixels.
	 */
	private Color backColor = Color.WHITE; 
	private Rectangle focusRectangle;
	
	protected void deleteRectangle() {
		if( focusRectangle == null )
			return;
		// Rounded to whole pixels; each pixel in [x, x+width) × [y, y+height) is overwritten.
		final java.awt.Rectangle r = focusRectangle.toAwtRound();
		final int b = backColor.getRGB();
		for( int i = r.x; i < r.x+r.width; i++ )
			for( int j = r.y; j < r.y+r.height; j++ )
				image.setRGB(i, j, b);
		focusRectangle = null;
		// Repaints the cleared area grown by 2 so the dashed outline around it is erased too.
		editor.repaint( new Rectangle(r).inflate(2, 2).toAwtRound() );
	}

	
	public Rectangle getFocusRectangle() {
		return focusRectangle;
	}

	
	/**
	 * Zoom between image pixels and screen; mouse points are divided by it and the focus rectangle
	 * is multiplied by it.
	 */
	private float scale = 1;
	
	//********************************************************************************
	//Mouse adapter 
	//********************************************************************************
	private void installMouseAdapter() {
		new MouseAdapter() {
			// Screen-pixel tolerance for hitting an edge or corner.
			protected static final int GAP = 4;

			// Press-time state that mouseDragged reads.
			private Anchor anchor;
			private Point pressPoint;
			private Rectangle pressFocus;
			private Point oldCenter;
			private boolean v;
			private boolean h;

			@Override
			public void mousePressed(MouseEvent e) {
				if( compensateRotationInfo  != null) {
					// A double click while rotating commits the rotation instead of starting a
					// drag.
					if( e.getClickCount() > 1 ) {
						compensateRotationInfo.commit();
						return;
					}
					h = compensateRotationInfo.isOnHorizontal(new Point( e.getPoint() ));
					v = compensateRotationInfo.isOnVertical(new Point( e.getPoint() ));
					// Saved so a drag moves the cross by the mouse delta instead of snapping it to
					// the cursor.
					oldCenter = compensateRotationInfo.center;
				}
				pressPoint = new Point( e.getPoint() );
				pressFocus = getFocusRectangle();
				editor.requestFocusInWindow();
				// The right button drops the focus rectangle, so the anchor below is taken against
				// the whole image.
				if( e.getButton() == MouseEvent.BUTTON3 ) {
					focusRectangle = null;
					editor.repaint();
				}
				anchor = getAnchor(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				updateCursor(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if( compensateRotationInfo != null ) {
					// New center = old center + (mouse − press point); e.g. old (100,100), press
					// (110,100), mouse (120,130) gives (110,130).
					compensateRotationInfo.processDrag( 
							new Point( e.getPoint() ),
							oldCenter.minus( pressPoint ).plus( new Point(e.getPoint()) ), h, v );
					return;
				}
				// Moves the press-time rectangle by the mouse delta, converted to image units.
				if( anchor == Anchor.center ) 
					setFocusRectangle(pressFocus.move(
							new Point( e.getPoint() ).minus(pressPoint).scale(1f/scale)));
				else
					if( anchor != null  ) {
						// A pad component of 0 moves the left or top edge and 1 moves the right or
						// bottom edge; any other value leaves that axis unchanged.
						Vector pad = anchor.getPad();
						// Without a focus rectangle, the edge is taken from the whole image, as in getAnchor.
						Rectangle focus = focusRectangle != null ? focusRectangle
								: new Rectangle(0, 0, image.getWidth(), image.getHeight());
						Point p = new Point( e.getPoint() ).scale( 1/scale );
						if( pad.getDx() == 0 ) focus = focus.setLeft(p.getX());
						if( pad.getDx() == 1 ) focus = focus.setRight(p.getX());
						if( pad.getDy() == 0 ) focus = focus.setTop(p.getY());
						if( pad.getDy() == 1 ) focus = focus.setBottom(p.getY());
						focusRectangle = focus;
						setFocusRectangle( focus );
					}
					else {
						// No anchor was hit, so a new rectangle is spanned from the press point to
						// the mouse.
						setFocusRectangle(
								new Rectangle(pressPoint, new Point( e.getPoint() )).scale(1f/scale));
					}
			}

			
			private void setFocusRectangle(Rectangle focus) {
				// Clipped to the image area, so the rectangle never reaches past the pixels.
				focusRectangle = focus.intersection(new Rectangle(Point.ZERO, new Size(image.getWidth(), image.getHeight())));
				editor.repaint();
			}

			
			@Override
			public void mouseMoved(MouseEvent e) {
				updateCursor( e );
			}

			
			private void updateCursor(MouseEvent e) {
				if( compensateRotationInfo != null ) {
					editor.setCursor( Cursor.getPredefinedCursor( 
								compensateRotationInfo.getCursor( e ) ));
					return;
				}
				Anchor anchor = getAnchor(e);
				editor.setCursor( Cursor.getPredefinedCursor( 
						anchor != null? anchor.getCursor() : Cursor.DEFAULT_CURSOR ));
			}

			private Anchor getAnchor(MouseEvent e) {
				// Tested in screen units: the focus rectangle scaled for display, or the whole
				// image when there is none.
				Anchor anchor = Anchor.getAnchor( focusRectangle != null? focusRectangle.scale(scale) :
					new Rectangle(0, 0, image.getWidth(), image.getHeight( )), new Point( e.getPoint() ), GAP);
				// Inside the image with no rectangle counts as no anchor, so a drag there starts a
				// new rectangle, while the image edges still act as handles.
				if( anchor == Anchor.center && focusRectangle == null )
					return null;
				return anchor;
			}
			
		}.install( editor );
	}
	
	
	@Test
	public static void main(String[] args) throws IOException {
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".test.xml");
		MyFrame frame = new MyFrame();
		frame.makeMainWindow();
		frame.setTitle("Bitmap Editor");
		// The path is relative to the working directory: under src, in the package folder of
		// ScratchPadFrame.
		BufferedImage image = ImageIO.read(new File("src/" + ClassUtils.getLocalClassPath( ScratchPadFrame.class ) + "/" + "bookEditor.png"));
		frame.getContentPane().setLayout( new BorderLayout() );
		frame.getContentPane().add( new RasterImageEditor( image ));
		frame.restoreOrPack();
		frame.setVisible(true);
	}


	public BufferedImage getImage() {
		return image;
	}

}
