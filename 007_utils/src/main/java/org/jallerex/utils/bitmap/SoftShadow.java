/*
 * Builds semi-transparent shadow images whose alpha at each pixel is the fraction of a disk of the
 * given radius that overlaps a shape, and caches them. getShadowFragment looks a ShadowKey up in a
 * static SoftHashMap. On a miss it calls createShadowFragment, which either renders the fragment
 * or derives it by rotating or flipping the cached bottom or bottomRight fragment of the same key.
 * Straight edges and square corners use running counts over the disk. Rounded corners, ellipses
 * and generic shapes convolve the disk mask with a padded boolean shape mask.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.SoftHashMap;
import org.jallerex.utils.math.MathUtils;

/**
 * Soft shadow elements generator.
 */

public class SoftShadow {

	/**
	 * Only bottom, bottomRight, ellipse and generic are rendered directly; the other values are
	 * rotated or flipped copies of bottom or bottomRight, as chosen in createShadowFragment.
	 */
	public enum Fragment {
		top,
		left,
		bottom,
		right,
		topLeft,
		topRight,
		bottomLeft,
		bottomRight,
		ellipse,
		
		/*
		 * cx and cy forced to 0
		 */
		generic,
		;
	}

	/**
	 * Cache key for rendered fragments. Generic keys are identified by their path geometry, radius,
	 * intensity and colour.
	 */
	public static class ShadowKey {
		
		private int radius;
		private double intensity;
		private Fragment fragment;
		/**
		 * Corner radii for rounded bottomRight corners and semi-axes for ellipse; they stay 0
		 * unless the six-argument constructor sets them.
		 */
		private int cx;
		private int cy;
		private Color color = Color.BLACK;
		/**
		 * AWT form of the outline, set only by the IShape2D constructor and read only for generic
		 * keys.
		 */
		private Shape shape;

		public ShadowKey(double intensity, int radius, Fragment fragment, Color color) {
			this.intensity = intensity;
			this.radius = radius;
			this.fragment = fragment;
			this.color = color;
		}

		public ShadowKey(double intensity, int radius, Fragment fragment, int cx, int cy, Color color) {
			this.intensity = intensity;
			this.radius = radius;
			this.fragment = fragment;
			this.cx = cx;
			this.cy = cy;
			this.color = color;
		}

		/**
		 * cx and cy keep their default 0 here, which fits the generic rule of not comparing them.
		 */
		public ShadowKey(double intensity, int radius, Fragment fragment, IShape2D shape, Color color) {
			this.intensity = intensity;
			this.radius = radius;
			this.fragment = fragment;
			this.shape = shape.toAwt();
			this.color = color;
		}

		@Override
		public boolean equals(Object obj) {
			if( obj==this ) return true;
			if( !( obj instanceof ShadowKey) ) return false;
			ShadowKey peer = (ShadowKey) obj;
			if( fragment!=peer.fragment ) return false;
			// For generic fragments, cx and cy are not compared.
			if( fragment==Fragment.generic ) {
				return compareShape(shape, peer.shape) &&
						radius==peer.radius &&
						intensity==peer.intensity &&
						color.equals(peer.color);
			}
			return  radius==peer.radius &&
					intensity==peer.intensity &&
					fragment==peer.fragment &&
					cx==peer.cx &&
					cy==peer.cy &&
					color.equals(peer.color)
			;
		}
		
		/**
		 * Walks both paths in lockstep and fails as soon as one ends first or a segment type or
		 * coordinate array differs. The arrays are reused, so slots a short segment does not write
		 * keep earlier values, and these still match whenever every earlier segment matched.
		 */
		private boolean compareShape(Shape shape1, Shape shape2) {
			PathIterator i1 = shape1.getPathIterator(null);
			PathIterator i2 = shape2.getPathIterator(null);
			float[] c1 = new float[6];
			float[] c2 = new float[6];
			while( !i1.isDone() || !i2.isDone() ) {
				if( i1.isDone() || i2.isDone() ) return false;
				int t1 = i1.currentSegment(c1);
				int t2 = i2.currentSegment(c2);
				if( t1!=t2 ) return false;
				if( !Arrays.equals(c1,c2) ) return false;
				i1.next();
				i2.next();
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Every field or path value read here is also compared by equals, so equal keys hash
			// alike.
			int h = fragment.ordinal();
			if( fragment==Fragment.generic ) {
				PathIterator i = shape.getPathIterator(null);
				float[] c = new float[6];
				while( !i.isDone() ) {
					int t = i.currentSegment(c);
					h = 31*t;
					// The cases fall through, so a cubic segment reads c[0..5], a quadratic
					// c[0..3], and a move or line c[0..1]; a close segment reads none.
					switch( t ) {
					case java.awt.geom.PathIterator.SEG_CUBICTO:
						h = 31*Float.floatToIntBits(c[5]);
						h = 31*Float.floatToIntBits(c[4]);
					case java.awt.geom.PathIterator.SEG_QUADTO:
						h = 31*Float.floatToIntBits(c[3]);
						h = 31*Float.floatToIntBits(c[2]);
					case java.awt.geom.PathIterator.SEG_MOVETO:
					case java.awt.geom.PathIterator.SEG_LINETO:
						h = 31*Float.floatToIntBits(c[1]);
						h = 31*Float.floatToIntBits(c[0]);
					}
					i.next();
				}
				return h;
			}
			
			h = 31*h + MathUtils.hashCode(intensity);
			h = 31*h + radius;
			h = 31*h + cx;
			h = 31*color.getRGB();
			return h = 31*cy;
		}

		@Override
		public String toString() {
			// For example, bottom at intensity 0.5 with radius 8 prints "bottom @ 50.0% r8".
			return fragment+" @ "+(intensity*100)+"%"+" r"+radius;
		}
		
		/**
		 * The shape is not copied; createShadowFragment calls this only for non-generic fragments.
		 */
		public ShadowKey derive(Fragment f) {
			return new ShadowKey(intensity, radius, f, cx, cy, color);
		}
		
	}
	
 	/**
 	 * The recursion through createShadowFragment means a right, top or left request also caches
 	 * the bottom fragment it is turned from, and a corner request caches bottomRight.
 	 */
 	public static BufferedImage getShadowFragment(ShadowKey key) {
		BufferedImage image = fragments.get(key);
		// TODO cleanup not needed references ?
		if( image==null ) {
			image = createShadowFragment(key);
			fragments.put(key, image);
		}
		return image;
	}
	
	private static BufferedImage createShadowFragment(ShadowKey key) {
		switch( key.fragment ) {
		case bottom:
			return new SoftShadow().createBottomElement(key.intensity, key.radius, key.color);
		case bottomRight:
			// A rounded corner needs both radii positive; otherwise the square corner built from
			// disk running sums is used.
			if( key.cx>0 && key.cy>0 )
			return new SoftShadow().createCornerBottomRightElement(key.intensity, key.radius, key.cx, key.cy, key.color);
			else
				return new SoftShadow().createBottomRightElement(key.intensity, key.radius, key.color);
		case right:
			// Side fragments are the bottom strip turned by 90, 180 or 270 degrees through
			// BitmapUtils, so they share its fade profile.
			return BitmapUtils.rotate90(getShadowFragment(key.derive(Fragment.bottom)));
		case top:
			return BitmapUtils.rotate180(getShadowFragment(key.derive(Fragment.bottom)));
		case left:
			return BitmapUtils.rotate270(getShadowFragment(key.derive(Fragment.bottom)));
		case topRight:
			return BitmapUtils.flipY(getShadowFragment(key.derive(Fragment.bottomRight)));
		case topLeft:
			return BitmapUtils.rotate180(getShadowFragment(key.derive(Fragment.bottomRight)));
		case bottomLeft:
			return BitmapUtils.flipX(getShadowFragment(key.derive(Fragment.bottomRight)));
		case ellipse:
			return new SoftShadow().createEllipseElement(key.intensity, key.radius, key.cx, key.cy, key.color);
		case generic:
			return new SoftShadow().createGenericElement(key.intensity, key.radius, key.shape, key.color);
		default:
			throw new IllegalArgumentException(key.toString());
		}
	}

	/**
	 * Rendered fragments, found by ShadowKey equality and hash; SoftHashMap is the project's own
	 * soft-value map class.
	 */
	private static SoftHashMap<ShadowKey, BufferedImage> fragments = new SoftHashMap<ShadowKey, BufferedImage>();

	/**
	 * Makes 'bottom' fragment with 1px width.
	 * @param intensity is a full intensity.
	 * @param radius of the blur circle ( the fragment height is radius * 2 ).
	 * @param color of shadow.
	 */
	public BufferedImage createBottomElement(double intensity, int radius, Color color) {
		boolean[][] circle = createCircleBitmap(radius);
		int d=circle.length;
		
		// Radius 0 gives d=0, and BufferedImage rejects a zero height with
		// IllegalArgumentException.
		BufferedImage b = new BufferedImage(1, d, BufferedImage.TYPE_INT_ARGB);
		
		int all = 0;
		for( int j=0; j<d; j++ ) { 
			for( int i=0; i<d; i++ ) {
				if( circle[i][j] ) all++;
			}
		}
		int sum = 0;
		// Running count of disk cells in rows 0..j. With radius 2, the 9-cell disk has rows of 0,
		// 3, 3 and 3 cells, so at intensity 1 the alphas are 0, 85, 170 and 255.
		for( int j=0; j<d; j++ ) {
			for( int i=0; i<d; i++ ) {
				if( circle[i][j] ) sum++;
			}
			// intensity*255 is a double before the division, so no integer truncation happens; an
			// intensity above 1 pushes alpha past 255, which Color rejects.
			int it = MathUtils.round(intensity * 255 * sum/all);
			// Row j is written at d-j-1, so the full-coverage value lands at the top and the
			// transparent one at the bottom; with radius 2 the rows from top to bottom read 255,
			// 170, 85 and 0.
			b.setRGB(0, d-j-1, new Color(color.getRed(), color.getGreen(), color.getBlue(), it).getRGB());
		}
		
		return b;
	}

	/**
	 * Makes 'bottom right' corner shadow element.
	 * @param intensity is a full intensity.
	 * @param radius of the blur circle ( the element size is radius * 2 ).
	 * @param color of shadow.
	 */
	public BufferedImage createBottomRightElement(double intensity, int radius, Color color) {
		boolean[][] circle = createCircleBitmap(radius);
		int d=circle.length;
		
		int[][] sum = new int[d][d];
		
		BufferedImage b = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
		int all = getWeight(circle);
		for( int j=0; j<d; j++ ) {
			for( int i=0; i<d; i++ ) {
				int s = 0;
				// Inclusion-exclusion counts the disk cells in [0..i]x[0..j]. Guarding only on
				// i>0&&j>0 is enough because row 0 and column 0 of the disk are always empty:
				// (0-radius)^2 equals radius^2, which is not below it.
				if( i>0 && j>0 ) s = sum[i-1][j] + sum[i][j-1] - sum[i-1][j-1];
				if( circle[i][j] ) s++;
				sum[i][j] = s;
				int it = MathUtils.round(intensity * 255 * s / all);
				// The image is mirrored on both axes: the full-count cell (d-1,d-1) becomes pixel
				// (0,0) at full alpha, and cell (0,0) becomes the transparent far corner.
				b.setRGB(d-i-1, d-j-1, new Color(color.getRed(), color.getGreen(), color.getBlue(), it).getRGB());
			}
		}
		
		return b;
	}
	
	/**
	 * Number of true cells, used as the denominator that turns overlap counts into alpha
	 * fractions.
	 */
	private int getWeight(boolean[][] circle) {
		int d=circle.length;
		int all = 0;
		for( int j=0; j<d; j++ ) { 
			for( int i=0; i<d; i++ ) {
				if( circle[i][j] ) all++;
			}
		}
		return all;
	}
	
	public BufferedImage createCornerBottomRightElement(double intensity, int radius, int cx, int cy, Color color) {
		boolean[][] circle = createCircleBitmap(radius);
		boolean[][]	bmp = createCornerShapeBitmap(radius, cx, cy);
		return createConvolutionBitmap(intensity, circle, bmp, color);
	}
	
	public BufferedImage createEllipseElement(double intensity, int radius, int cx, int cy, Color color) {
		boolean[][] circle = createCircleBitmap(radius);
		boolean[][]	bmp = createEllipseShapeBitmap(radius, cx, cy);
		return createConvolutionBitmap(intensity, circle, bmp, color);
	}
	
	public BufferedImage createGenericElement(double intensity, int radius, Shape shape, Color color) {
		boolean[][] circle = createCircleBitmap(radius);
		boolean[][]	bmp = createGenericShapeBitmap(radius, shape);
		return createConvolutionBitmap(intensity, circle, bmp, color);
	}

	/**
	 * The output is the mask size minus the disk diameter d on each axis. Pixel (i,j) takes its
	 * alpha from how many disk cells overlap the mask when the disk's top-left cell sits at (i,j),
	 * which costs w*h*d*d lookups.
	 */
	private BufferedImage createConvolutionBitmap(double intensity, boolean[][] circle, boolean[][] bmp, Color color) {
		int d = circle.length;
		int w = bmp.length - d;
		int h = bmp[0].length - d;
		
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int Wg = getWeight(circle);
		for( int j=0; j<h; j++ ) {
			for( int i=0; i<w; i++ ) {
				int wg = 0;
				for( int x=0; x<d; x++ ) {
					for( int y=0; y<d; y++ ) {
						if( circle[x][y] && bmp[x+i][y+j] ) wg++;
					}
				}
				int it = MathUtils.round(intensity * 255 * wg/Wg);
				b.setRGB(i, j, new Color(color.getRed(), color.getGreen(), color.getBlue(), it).getRGB());
			}
		}
		
		return b;
	}
	
	/**
	 * Mask for a rounded corner: d-wide strips along the left and top edges, each stopping d short
	 * of the far end, plus an ellipse centred at (d,d) with semi-axes cx and cy. The convolved
	 * image is (d+cx) by (d+cy).
	 */
	public boolean[][] createCornerShapeBitmap(int radius, int cx, int cy) {
		int d=2*radius;
		int w = 2*d + cx;
		int h = 2*d + cy;
		boolean[][] map = new boolean[w][h];
		// Products are formed in long because cx²·cy² exceeds the int range once cx=cy=216.
		long s2 = (long)cx*cx*cy*cy;
		for( int j=0; j<h; j++ ) {
			for( int i=0; i<w; i++ ) {
				map[i][j] = i<d && j<h-d || j<d && i<w-d || MathUtils.sqr(i-d)*(long)cy*cy + MathUtils.sqr(j-d)*(long)cx*cx < s2;
			}
		}
		return map;
	}
	
	/**
	 * Ellipse with semi-axes rx and ry centred at (rx+d, ry+d), which leaves a d-wide empty margin
	 * on every side; the convolved image is (d+2rx) by (d+2ry).
	 */
	public boolean[][] createEllipseShapeBitmap(int radius, int rx, int ry) {
		int d=2*radius, w, h;
		w = 2*d + 2*rx;
		h = 2*d + 2*ry;
		boolean[][] map = new boolean[w][h];
		long s2 = (long)rx*rx*ry*ry;
		for( int j=0; j<h; j++ ) {
			for( int i=0; i<w; i++ ) {
				map[i][j] = MathUtils.sqr(i-rx-d)*(long)ry*ry + MathUtils.sqr(j-ry-d)*(long)rx*rx < s2;
			}
		}
		return map;
	}
	
	/**
	 * Pixel centres are sampled from the bounding box's top left over its width and height, then
	 * placed at an offset of d.
	 */
	public boolean[][] createGenericShapeBitmap(int radius, Shape shape) {
		int d=2*radius, w, h;
		Rectangle bb = CompoundShape.fromAwtShape(shape).getBoundingRect(false);
		w = MathUtils.ceil(bb.getWidth());
		h = MathUtils.ceil(bb.getHeight());
		// A d-wide empty margin on each side lets the disk slide fully off the shape; with w and h
		// the bounding box size rounded up, the convolved image is (w+d) by (h+d).
		boolean[][] map = new boolean[w + 2*d][h + 2*d];
		for( int j=0; j<h; j++ ) {
			for( int i=0; i<w; i++ ) {
				// Each cell is tested at its pixel centre, offset by 0.5 from the bounding box's
				// top-left corner.
				map[i+d][j+d] = shape.contains(bb.getLeft()+i+0.5, bb.getTop()+j+0.5);
			}
		}
		return map;
	}
 	
 	/**
 	 * A cell is true when it lies strictly inside the circle centred at (radius, radius); radius 2
 	 * gives 9 of 16 cells, and radius 0 gives an empty array.
 	 */
 	private boolean[][] createCircleBitmap(int radius) {
		int d=2*radius;
		boolean[][] map = new boolean[d][d];
		int r2 = radius*radius;
		for( int j=0; j<d; j++ ) {
			for( int i=0; i<d; i++ ) {
				boolean b = (i-radius)*(i-radius) + (j-radius)*(j-radius) < r2;
				map[i][j] = b;
			}
		}
		return map;
	}

	@SuppressWarnings("unused")
	private static void testMap() {
		boolean[][] map = new SoftShadow().createCircleBitmap(20);
		printMap(map);
	}
	
	/**
	 * Indexes map[i][j] with j bounded by map.length, so it expects a square map such as the
	 * circle.
	 */
	private static void printMap(boolean[][] map) {
		for( int j=0; j<map.length; j++ ) {
			for( int i=0; i<map[0].length; i++ ) {
				System.out.print(map[i][j]?"x":" ");
			}
			System.out.println();
		}
	}
}
