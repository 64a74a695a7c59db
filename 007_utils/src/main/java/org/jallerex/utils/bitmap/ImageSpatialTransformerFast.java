/*
 * Resamples a source image through an affine transform into a new RGB image of a chosen size.
 * doTransform maps three destination corners back into source space with the inverse transform and
 * converts the origin and edge vectors to 16.16 fixed point. It then averages a 4x4 grid of
 * nearest-neighbour source samples for every destination pixel, and samples outside the source
 * take the frame colour. A transform with no inverse surfaces as the exception from
 * Exceptions.wrap.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MyFrame;

/**
 * Applies an affine transform to an image using fixed-point arithmetic and 4x4 supersampling.
 */

public class ImageSpatialTransformerFast {
	
	private BufferedImage image;
	
	private AffineTransform transform;
	
	/**
	 * Source-space positions of the destination's top-left, top-right and bottom-left corners,
	 * recomputed by each doTransform(int,int,Color) call.
	 */
	private Point tl, tr, bl;
	
	public ImageSpatialTransformerFast(BufferedImage image, AffineTransform transform) {
		this.image = image;
		this.transform = transform;
	}
	
	public BufferedImage doTransform(Color frame) {
		return doTransform(image.getWidth(), image.getHeight(), frame );
	}
	
	public BufferedImage doTransform(int width, int height, Color frame) {
		try {
			AffineTransform iTransform = transform.createInverse();
			BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			
			tl = new Point( 0.0, 0.0 ).transform(iTransform);
			int w = dest.getWidth();
			int h = dest.getHeight();
			tr = new Point( w, 0.0 ).transform(iTransform);
			bl = new Point( 0.0, h ).transform(iTransform);
			
			Vector r = tr.diff( tl );
			Vector b = bl.diff( tl );
			
			int superSample = 4;
			double ss1 = 1.0/superSample;
			double ss2 = ss1/2;
			
			int ssq = superSample*superSample;
			
			// coordinates in 16.16 fixed point
			long tlx8 = d2ii(tl.getX());
			long tly8 = d2ii(tl.getY());
			
			long rx8 = d2ii(r.getDx());
			long ry8 = d2ii(r.getDy());
			
			long bx8 = d2ii(b.getDx());
			long by8 = d2ii(b.getDy());
			
			// Offset of the first sample inside a destination pixel: a fraction ss1 of one pixel
			// step along both destination axes, mapped into source space.
			long xs1 = d2ii( (r.getDx()/w)*ss1 + b.getDx()/h*ss1 );
			long ys1 = d2ii( (r.getDy()/w)*ss1 + b.getDy()/h*ss1 );
			
			// Per-sample steps: ss2 (one eighth) of a destination pixel step along the destination
			// x axis (rx) and y axis (bx), expressed in source space.
			long rxs2 = d2ii( (r.getDx()/w)*ss2 );
			long rys2 = d2ii( (r.getDy()/w)*ss2 );
			
			long bxs2 = d2ii( (b.getDx()/h)*ss2 );
			long bys2 = d2ii( (b.getDy()/h)*ss2 );
			
			for( int i=0; i<w; i++ ) {
				for( int j=0; j<h; j++ ) {
					int cr=0, cg=0, cb=0;
					// Multiplying rx8 by i before dividing by w keeps the fractional part that
					// dividing first would truncate.
					long xii = tlx8 + rx8*i/w + bx8*j/h + xs1;
					long yii = tly8 + ry8*i/w + by8*j/h + ys1;
					for( int x=0; x<superSample; x++ ) {
						for( int y=0; y<superSample; y++ ) {
							int px = ii2i(xii + rxs2*x + bxs2*y);
							int py = ii2i(yii + rys2*x + bys2*y);
							Color c;
							// Samples that fall outside the source bounds count as the frame
							// colour, so the edges of the result blend toward it.
							if( px>=0 && px<image.getWidth() && 
							    py>=0 && py<image.getHeight() ) {
								c = new Color(image.getRGB(px,py));
							}
							else {
								c = frame;
							}
							cr += c.getRed();
							cg += c.getGreen();
							cb += c.getBlue();
						}
					}
					// Each channel sum holds 16 samples, at most 16*255=4080, and MathUtils.div by
					// ssq turns it back into one average value.
					dest.setRGB(i, j, new Color(
						MathUtils.div(cr,ssq), MathUtils.div(cg,ssq), MathUtils.div(cb,ssq)).getRGB() );
				}
			}
			return dest;
		}
		catch (NoninvertibleTransformException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * Scales by 65536 and rounds: 0.5 becomes 32768, and -1.25 becomes -81920.
	 */
	private long d2ii(double x) {
		return Math.round(x*(1<<16));
	}
	
	/**
	 * + binds tighter than >>, so half a unit (32768) is added before the arithmetic shift, which
	 * rounds to nearest: 98304 (1.5) gives 2, and -16384 (-0.25) gives 0.
	 */
	private int ii2i(long ii) {
		return (int) (ii+(1<<15)>>16);
	}
	
	/**
	 * Demo that shows the source rotated by -0.01 radians, rendered at 1000x1000 with a red frame,
	 * in a MyFrame window.
	 */
	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File("c:\\user\\jdoe\\misc\\projects\\forms\\1\\section.jpg"));
		MyFrame frame = new MyFrame();
		AffineTransform t = new AffineTransform();
		t.rotate(-0.01);
		frame.getContentPane().add(
			new JLabel(new ImageIcon(new ImageSpatialTransformerFast(image, t).doTransform(1000,1000,Color.RED)))
		);
		frame.pack();
		frame.setVisible(true);
	}
	
}
