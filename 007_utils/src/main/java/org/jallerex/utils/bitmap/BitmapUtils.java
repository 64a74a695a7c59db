/*
 * Pixel-level operations on java.awt BufferedImage: alpha compositing, colour substitution,
 * copying and format conversion, box-filter and nearest-neighbour scaling, cropping, transparency
 * detection, flood fill with outline tracing, palette reduction to indexed images, rotation,
 * mirroring and PNG encoding. The general paths read and write through getRGB/setRGB, while the
 * "Fast" variants work on the raster's DataBufferInt or DataBufferByte directly and differ in how
 * they react to a layout they do not handle: some fall back, some throw, one returns a blank
 * result. The fill-shape code shares the scanline helpers findLeft, findRight and enqueue with
 * floodFill, and toIndexedImage builds its palette through a recursive weighted median cut in
 * computeIndexedColorSpace. Several methods change the passed image in place rather than returning
 * a copy.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.GrUtils;

public class BitmapUtils {
	/**
	 * Bit positions of red, green and blue in a packed int pixel; the same constants pick the sort
	 * channel in the palette builder.
	 */
	private static final int rshift = 16;
	private static final int gshift = 8;
	private static final int bshift = 0;
	private static final boolean DEBUG_PRINT = false;

	/**
	 * Uses no colour key, so every source pixel is blended by its own alpha.
	 */
	public static void appendImage(BufferedImage dest, BufferedImage source, int x, int y) {
		appendImage(dest, source, x, y, null);
	}

	/**
	 * Alpha-composites source onto dest with its top-left corner at (x, y), skipping pixels that
	 * fall outside dest; source pixels whose full ARGB value equals transparent are skipped, and a
	 * null transparent skips nothing because Color.equals(null) is false.
	 */
	public static void appendImage(BufferedImage dest, BufferedImage source, int x, int y, Color transparent) {
		for (int i=0; i<source.getWidth(); i++) {
			for (int j=0; j<source.getHeight(); j++) {
				if (x+i>=0 && y+j>=0 && x+i<dest.getWidth() && y+j<dest.getHeight()) {
					Color cSrc = new Color(source.getRGB(i, j), true);
					if (!cSrc.equals(transparent)) {
						Color cDst = new Color(dest.getRGB(x+i, y+j), true);
						// Each channel is a linear mix weighted by source alpha with integer
						// division: a=128, source red 200 over dest red 0 gives
						// r=(200*128+0*127)/255=100.
						int a = cSrc.getAlpha();
						int da = cDst.getAlpha();
						int r = (cSrc.getRed()	*a + cDst.getRed()	*(255-a))/255;
						int g = (cSrc.getGreen()*a + cDst.getGreen()*(255-a))/255;
						int b = (cSrc.getBlue() *a + cDst.getBlue() *(255-a))/255;
						// An opaque destination stays opaque; otherwise alpha is mixed the same
						// way, so a=128 over da=0 gives (255*128)/255=128.
						int aa = (da==255) ? 255 : (255*a + cDst.getAlpha()*(255-a))/255;
						dest.setRGB(x+i, y+j, new Color(r,g,b,aa).getRGB());
					}
				}
			}
		}
	}

	/**
	 * Replaces, in place, every pixel whose full ARGB value equals sourceColor; a pixel that
	 * differs only in alpha is left alone.
	 */
	public static void substituteColor(BufferedImage source, Color sourceColor, Color destColor) {
		int iSourceColor = sourceColor.getRGB();
		int iDestColor = destColor.getRGB();
		for (int j=0; j<source.getHeight(); j++) {
			for (int i=0; i<source.getWidth(); i++) {
				int c = source.getRGB(i, j);
				if (c==iSourceColor) {
					source.setRGB(i, j, iDestColor);
				}
			}
		}
	}

	/**
	 * Same replacement as substituteColor but on the raw int array, so the raster must be backed
	 * by a DataBufferInt, and the stored ints are compared directly with the colours' getRGB
	 * values.
	 */
	public static void substituteColorFast(BufferedImage source, Color sourceColor, Color destColor) {
		int iSourceColor = sourceColor.getRGB();
		int iDestColor = destColor.getRGB();
		int[] data = ((DataBufferInt)source.getRaster().getDataBuffer()).getData(0);
		for (int i=0; i<data.length; i++)
			if (data[i]==iSourceColor)
				data[i]=iDestColor;
		
	}

	/**
	 * Returns a new TYPE_INT_ARGB image with the same pixels; going through getRGB lets any source
	 * format be read.
	 */
	public static BufferedImage argbCopy(BufferedImage source) {
		BufferedImage bitmap = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				int c = source.getRGB(i, j);
				bitmap.setRGB(i, j, c);
			}
		return bitmap;
	}

	/**
	 * As argbCopy, but pixels equal to sourceColor (full ARGB) are written as destColor in the
	 * copy, while the source is not touched.
	 */
	public static BufferedImage argbCopy(BufferedImage source, Color sourceColor, Color destColor) {
		int sourceRgb = sourceColor.getRGB();
		int destRgb = destColor.getRGB();
		BufferedImage bitmap = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				int c = source.getRGB(i, j);
				bitmap.setRGB(i, j, c==sourceRgb ? destRgb : c);
			}
		return bitmap;
	}

	/**
	 * Flattens onto white into an opaque TYPE_INT_RGB copy.
	 */
	public static BufferedImage rgbCopy(BufferedImage source) {
		return rgbCopy(source, Color.WHITE);
	}
	
	/**
	 * Draws the part of source given by rect into a new image of the given type, waiting through
	 * an ImageObserver when an asynchronously loaded Image is not complete yet.
	 */
	public static BufferedImage bufferedCopyOld(Image source, int type, final Rectangle rect) {
		BufferedImage dest = new java.awt.image.BufferedImage(rect.width, rect.height, type);
		Graphics2D g2 = dest.createGraphics();
		// The one-element array lets the anonymous observer reach a lock object that is only
		// created after drawImage has been called.
		final Object monitor[] = new Object[1];
		g2.drawImage(source, -rect.x, -rect.y, new ImageObserver() {
			public boolean imageUpdate(Image img, int infoflags,
					int x, int y, int width, int height) {
				// On ALLBITS or ABORT the observer spins until the calling thread has created the
				// lock, then wakes any thread waiting on it.
				if ((infoflags&ImageObserver.ABORT)!=0 || (infoflags&ImageObserver.ALLBITS)!=0) {
					while (monitor[0]==null)
						Thread.yield();
					synchronized (monitor[0]) {
						monitor[0].notifyAll();
					}
					return true;
				}
				return false;
			}
		});
		try {
			monitor[0] = new Object();
			synchronized (monitor[0]) {
				// A width of -1 means the image has not loaded, so the caller blocks until the
				// observer notifies; an interrupt ends the wait silently and the partly drawn
				// image is returned.
				if (source.getWidth(null)==-1)
					monitor[0].wait();
			}
		}
		catch (InterruptedException e) {
		}
		g2.dispose();
		return dest;
	}

	/**
	 * Blocks in GrUtils.waitForImage, then draws source shifted by (-rect.x, -rect.y) so that
	 * rect's top-left corner lands at the origin of a rect-sized image; parts of rect outside
	 * source keep the new image's initial pixels.
	 */
	public static BufferedImage bufferedCopy(Image source, int type, final Rectangle rect) {
		GrUtils.waitForImage(source);
		BufferedImage dest = new BufferedImage(rect.width, rect.height, type);
		Graphics2D g2 = dest.createGraphics();
		g2.drawImage(source, -rect.x, -rect.y, null);
		g2.dispose();
		return dest;
	}

	/**
	 * Flattens the source onto backColor into an opaque TYPE_INT_RGB image.
	 */
	public static BufferedImage rgbCopy(BufferedImage source, Color backColor) {
		BufferedImage bitmap = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		return opaqueImpl(source, backColor, bitmap);
	}

	/**
	 * Same flattening into TYPE_INT_ARGB: partially transparent pixels come out with alpha 255,
	 * fully transparent ones take backColor as it is, opaque ones are copied.
	 */
	public static BufferedImage opaque(BufferedImage source, Color backColor) {
		BufferedImage bitmap = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		return opaqueImpl(source, backColor, bitmap);
	}

	/**
	 * Writes each source pixel into bitmap: alpha 0 becomes backColor, alpha 255 is copied, and
	 * anything between is mixed with backColor by alpha and rounded.
	 */
	private static BufferedImage opaqueImpl(BufferedImage source,
											Color backColor, BufferedImage bitmap)
	{
		int backRgb = backColor.getRGB();
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				int rgb = source.getRGB(i, j);
				Color c = new Color(rgb, true);
				int a = c.getAlpha();
				if (a==0) {
					bitmap.setRGB(i, j, backRgb);
				}
				else if (a==255) {
					bitmap.setRGB(i, j, rgb);
				}
				else {
					// Example: half-transparent red (255, 0, 0, a=128) over white gives
					// r=round((255*128+255*127)/255)=255 and g=b=round(255*127/255)=127.
					int r = MathUtils.round((c.getRed()  *a + backColor.getRed()  *(255-a))/255.);
					int g = MathUtils.round((c.getGreen()*a + backColor.getGreen()*(255-a))/255.);
					int b = MathUtils.round((c.getBlue() *a + backColor.getBlue() *(255-a))/255.);
					bitmap.setRGB(i, j, new Color(r, g, b).getRGB());
				}
			}
		return bitmap;
	}
	
	/**
	 * Wraps the image's ImageProducer in a Toolkit Image.
	 */
	public static Image toImage(BufferedImage bufferedImage) {
		return Toolkit.getDefaultToolkit().createImage(bufferedImage.getSource());
	}
	
	/**
	 * TYPE_CUSTOM lets toBufferedImage(Icon, int) pick a screen-compatible format and return an
	 * existing BufferedImage unchanged.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		return toBufferedImage(new ImageIcon(image), BufferedImage.TYPE_CUSTOM);
	}
	
	public static BufferedImage toBufferedImage(Image image, int type) {
		return toBufferedImage(new ImageIcon(image), type);
	}
	
	public static BufferedImage toBufferedImage(Icon icon) {
		return toBufferedImage(icon, BufferedImage.TYPE_CUSTOM);
	}
	
	/**
	 * Returns the wrapped image itself, not a copy, when the icon is an ImageIcon holding a
	 * BufferedImage of the requested type (any type for TYPE_CUSTOM); otherwise paints the icon
	 * into a new image.
	 */
	public static BufferedImage toBufferedImage(Icon icon, int type) {
	    if (icon instanceof ImageIcon) {
			Image image = ((ImageIcon)icon).getImage();
	        if (image instanceof BufferedImage && (type == BufferedImage.TYPE_CUSTOM || ((BufferedImage)image).getType() == type)) {
				return (BufferedImage)image;
			}
	    }
	    
	    // The image is always treated as having transparent pixels
	    boolean hasAlpha = true;
	    
	    // Create a buffered image with a format that's compatible with the screen
	    BufferedImage bimage = null;
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    try {
	        // Determine the type of transparency of the new buffered image
	        int transparency = java.awt.Transparency.OPAQUE;
	        if (hasAlpha) {
	            transparency = java.awt.Transparency.TRANSLUCENT;
	        }
	        
	        // Create the buffered image
	        GraphicsDevice gs = ge.getDefaultScreenDevice();
	        GraphicsConfiguration gc = gs.getDefaultConfiguration();
			// In a headless environment this is never reached and bimage stays null; a
			// screen-compatible image is kept only when type is TYPE_CUSTOM.
			bimage = gc.createCompatibleImage(
	            icon.getIconWidth(), icon.getIconHeight(), transparency);
	    } catch (HeadlessException e) {
	        // The system does not have a screen
	    }
	    
	    // Falls back to a plain BufferedImage of the requested type, or TYPE_INT_ARGB when none
	    // was requested, since hasAlpha is fixed to true.
	    if (bimage == null || type != BufferedImage.TYPE_CUSTOM) {
	        // Create a buffered image using the default color model
	        if (type == BufferedImage.TYPE_CUSTOM) {
				type = hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
			}
	        bimage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), type);
	    }
	    
	    // Copy image to buffered image
	    Graphics g = bimage.createGraphics();
	    
	    // Paint the image onto the buffered image
	    icon.paintIcon(null, g, 0, 0);
	    g.dispose();
	    
	    return bimage;
	}

	/**
	 * Math.floor returns a double holding an integral value; adding 0.5 before the int cast keeps
	 * truncation on that integer.
	 */
	private static int floor(float x) {
		return (int)(Math.floor(x)+.5);
	}

	private static int ceil(float x) {
		return (int)(Math.ceil(x)+.5);
	}

	/**
	 * Box-filter resampling: each destination pixel averages the source rectangle it covers,
	 * weighting every source pixel by its overlap area. size is the source area per destination
	 * pixel, so 100x50 scaled to 25x25 gives 4*2=8.
	 */
	public static BufferedImage resample(BufferedImage source, Dimension newSize) {
		float size = (float)source.getWidth()/newSize.width*source.getHeight()/newSize.height;
		BufferedImage bitmap = new BufferedImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB);
		for (int j=0; j<newSize.height; j++) {
			for (int i=0; i<newSize.width; i++) {
				float a  = 0;
				float r  = 0;
				float g  = 0;
				float b  = 0;
				// [xf, xt) by [yf, yt) is the covered source rectangle in fractional coordinates;
				// a 100-pixel source width scaled to 40 makes i=3 cover 7.5 to 10.
				float xf = (float)source.getWidth ()/newSize.width *i;
				float xt = (float)source.getWidth ()/newSize.width *(i+1);
				float yf = (float)source.getHeight()/newSize.height*j;
				float yt = (float)source.getHeight()/newSize.height*(j+1);
				// Upper bounds are clamped so that float rounding in xt or yt cannot index past
				// the source edge.
				int ixt = Math.min(ceil(xt), source.getWidth ());
				int iyt = Math.min(ceil(yt), source.getHeight());

				float sizeScaled = 0;
				for (int jj=floor(yf); jj<iyt; jj++)
					for (int ii=floor(xf); ii<ixt; ii++) {
						// xl and yl are the overlap of source pixel (ii, jj) with the covered
						// rectangle; in the example above pixel 7 overlaps by 0.5 and pixels 8 and
						// 9 by 1.
						float xl = Math.min(ii+1, xt)-Math.max(ii, xf);
						float yl = Math.min(jj+1, yt)-Math.max(jj, yf);
						Color c = new Color(source.getRGB(ii, jj), true);
						int aa = c.getAlpha();
						// Fully transparent pixels add neither colour nor alpha, so they cannot
						// darken the average.
						if (aa==0) continue;
						float aScaled = aa/255f;

						float ss = xl*yl;
						// Colour is weighted by overlap times alpha and later divided by
						// sizeScaled, an alpha-weighted mean, while alpha is summed by overlap
						// alone and divided by size, the mean over the covered area.
						float s = ss*aScaled;
						a  += aa*ss;
						sizeScaled += s;
						r  += c.getRed()  *s;
						g  += c.getGreen()*s;
						b  += c.getBlue() *s;
					}
				// When every covered pixel is transparent the destination keeps its initial value
				// 0, transparent black.
				if (sizeScaled>0)
					bitmap.setRGB(i, j, new Color(Math.round(r/sizeScaled),
												  Math.round(g/sizeScaled),
												  Math.round(b/sizeScaled),
												  Math.round(a/size)).getRGB());
			}
			// Checked once per output row; an interrupt makes the method return null and clears
			// the thread's interrupted flag.
			if (Thread.interrupted())
				return null;
		}
		return bitmap;
	}

	public static BufferedImage fastResize(BufferedImage source, int scale) {
		return fastResize(source, scale, source.getType());
	}

	/**
	 * A scale of 1 returns the source itself; otherwise the result is a new TYPE_INT_RGB image
	 * whose sides are the source sides divided by scale and rounded down.
	 */
	public static BufferedImage fastResize(BufferedImage source, int scale, int type) {
		if (scale==1) return source;
		BufferedImage dest = new BufferedImage(source.getWidth()/scale, source.getHeight()/scale, BufferedImage.TYPE_INT_RGB);		
		fastResize(dest, new Point(0, 0), source, scale);
		return dest;
	}

    /**
	* Resampling of an image with integer ratio using averaging of pixels.
	*/
	public static void fastResize(BufferedImage dest, Point destOffset, BufferedImage source, int scale) {
		// Dispatches on the raster's storage: int-packed pixels, or byte rasters with 3 bands; any
		// other layout throws IllegalArgumentException.
		DataBuffer buffer = source.getRaster().getDataBuffer();
		if (buffer instanceof DataBufferInt)
			fastResizeInt(dest, destOffset, source, ((DataBufferInt)buffer).getData(0), scale);
		else if (source.getRaster().getNumBands()==3)
			fastResizeByte3(dest, destOffset, source, ((DataBufferByte)buffer).getData(0), scale);
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Averages scale x scale blocks of 3-byte pixels into dest from destOffset on, stopping at
	 * dest's right and bottom edges. The first byte of each triple ends up in the lowest byte of
	 * the written int and the third in bits 16 to 23.
	 */
	private static void fastResizeByte3(BufferedImage dest, Point destOffset, BufferedImage source, byte[] data, int scale) {
		int width  = source.getWidth() /scale;
		int height = source.getHeight()/scale;
		// shift is log2(scale) for power-of-two scales, so block origins are j<<shift and the
		// block sum is divided by scale*scale through >>shift2.
		int shift = 0;
		for (int i=scale; i>1; i/=2)
			shift++;
		int shift2 = 2*shift; 
		// h is half the block area, added before the shift to round to nearest: scale 4 gives
		// shift 2, shift2 4, h 8, and a block sum of 1000 over 16 pixels becomes (1000+8)>>4=63.
		int h = 1<<(2*shift-1);
		for (int j=0; j<height && j+destOffset.y<dest.getHeight(); j++) {
			int j0 = j<<shift;
			for (int i=0; i<width && i+destOffset.x<dest.getWidth(); i++) {
				int i0 = i<<shift;
				int r = 0, g = 0, b = 0;
				for (int jj=0; jj<scale; jj++) {
					// Rows are indexed with the full source width as stride, so the byte array
					// must hold pixels packed with no row padding.
					int off = (j0+jj)*source.getWidth();
					for (int ii=0; ii<scale; ii++) {
						int o = (off+i0+ii)*3;
						r += data[o+0] & 0xff;
						g += data[o+1] & 0xff;
						b += data[o+2] & 0xff;
					}
				}
				r = (r+h)>>shift2;
				g = (g+h)>>shift2;
				b = (b+h)>>shift2;
				dest.setRGB(i+destOffset.x, j+destOffset.y, r + (g<<gshift) + (b<<rshift));
			}
		}
	}

	/**
	 * Same block averaging for int-packed pixels, reading channels at bits 0, 8 and 16 and writing
	 * an int with the alpha byte left at zero.
	 */
	private static void fastResizeInt(BufferedImage dest, Point destOffset, BufferedImage source, int[] data, int scale) {
		int width  = source.getWidth() /scale;
		int height = source.getHeight()/scale;
		int shift = 0;
		for (int i=scale; i>1; i/=2)
			shift++;
		int shift2 = 2*shift; 
		int h = 1<<(2*shift-1);
		for (int j=0; j<height && j+destOffset.y<dest.getHeight(); j++) {
			int j0 = j<<shift;
			for (int i=0; i<width && i+destOffset.x<dest.getWidth(); i++) {
				int i0 = i<<shift;
				int r = 0, g = 0, b = 0;
				for (int jj=0; jj<scale; jj++) {
					int off = (j0+jj)*source.getWidth();
					for (int ii=0; ii<scale; ii++) {
						int rgb = data[off+i0+ii];
						r += rgb       &0xff;
						g += rgb>>gshift&0xff;
						b += rgb>>rshift&0xff;
					}
				}
				r = (r+h)>>shift2;
				g = (g+h)>>shift2;
				b = (b+h)>>shift2;
				dest.setRGB(i+destOffset.x, j+destOffset.y, r + (g<<gshift) + (b<<rshift));
			}
		}
	}

	/**
	 * Pixels whose channel sum exceeds 3*threshold become opaque white; the others are copied
	 * without alpha, since Color(int) ignores the top byte. With threshold 200, (210, 200, 195)
	 * sums to 605 > 600 and turns white.
	 */
	public static BufferedImage unantialias(BufferedImage source, int threshold) {
		BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				Color c = new Color(source.getRGB(i, j));
				int mag = c.getRed()+c.getBlue()+c.getGreen();
				if (mag>threshold*3) c = new Color(255, 255, 255);
				dest.setRGB(i, j, c.getRGB());
			}
		return dest;
	}

	/**
	 * Snaps each pixel to the nearest of colors by ColorManager.distance; on equal distance the
	 * earlier colour wins, and colors must not be empty because bestColor would stay null.
	 */
	public static BufferedImage unantialias(BufferedImage source, Color ... colors) {
		BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				Color c = new Color(source.getRGB(i, j));
				Color bestColor = null;
				double distance = Double.MAX_VALUE;
				for (int x=0; x<colors.length; x++) {
					double d = ColorManager.distance(colors[x], c);
					if (d<distance) {
						distance = d;
						bestColor = colors[x];
					}
				}
				dest.setRGB(i, j, bestColor.getRGB());
			}
		return dest;
	}

	/**
	 * Paints one 1x1 rectangle per pixel of [left, right) x [top, bottom), bilinearly
	 * interpolating gradient[0] at (left, top), gradient[1] at (right, top), gradient[2] at (left,
	 * bottom) and gradient[3] at (right, bottom).
	 */
	public static void gradientFill(Graphics g, int left, int top, int right, int bottom,
			Color[] gradient, boolean d)
	{
		// Bilinear interpolation of the four corner colors:
		// v(x,y)=A*x+B*y+C*x*y+D
		ColorVector v00 = new ColorVector(gradient[0]);
		ColorVector v10 = new ColorVector(gradient[1]);
		ColorVector v01 = new ColorVector(gradient[2]);
		ColorVector v11 = new ColorVector(gradient[3]);
		// dxdy is the rectangle area; a zero width or height makes every coefficient a division by
		// zero.
		double dxdy = (right-left)*(bottom-top);
		// A, B, C and D are the expanded bilinear coefficients; A collects the x terms,
		// (v10-v00)*bottom + (v01-v11)*top over the area.
		ColorVector A = v10.diff(v00).scale(bottom).sum(v01.diff(v11).scale(top)).scale(1/dxdy);
		ColorVector B = v01.diff(v00).scale(right).sum(v10.diff(v11).scale(left)).scale(1/dxdy);
		ColorVector C = v00.sum(v11).diff(v01).diff(v10).scale(1/dxdy);
		ColorVector D = v00.scale(right).scale(bottom).sum(v11.scale(left).scale(top))
			.diff(v01.scale(right).scale(top)).diff(v10.scale(left).scale(bottom)).scale(1/dxdy);

		for (int i=left; i<right; i++)
			for (int j=top; j<bottom; j++) {
				// Since right and bottom are exclusive, the last painted pixel stops one step
				// short of the exact gradient[3] value.
				ColorVector c = A.scale(i).sum(B.scale(j)).sum(C.scale(i*j)).sum(D);
				g.setColor(c.getAsColor());
				g.fillRect(i, j, 1, 1);
			}
	}

	/**
	 * Fills without an added clip.
	 */
	public static void gradientFill(Graphics2D using, int x1, int y1, int x2, int y2, Color[] colors) {
		gradientFill(using, x1, y1, x2, y2, colors, null);
	}

	/**
	 * Paints rows y1 to y2-1 as one-pixel horizontal GradientPaint strips; each row's end colours
	 * combine colors[0] with colors[2] on the left and colors[1] with colors[3] on the right.
	 */
	public static void gradientFill(Graphics2D using, int x1, int y1, int x2, int y2, Color[] colors, Shape clip) {
		if (clip!=null) {
			using.clip(clip);
		}
		for (int j=y1; j<y2; ++j) {
			// weight is 1 at y1 and falls linearly, to 0.75 a quarter of the way down and
			// 1/(y2-y1) on the last row.
			double weight = 1-((double)j-(double)y1)/(double)(y2-y1);
			ColorVector leftColor = new ColorVector(colors[0]).combine(new ColorVector(colors[2]), weight);
			ColorVector rightColor = new ColorVector(colors[1]).combine(new ColorVector(colors[3]), weight);

			// Paint a gradient from left to right
			GradientPaint painter = new GradientPaint(x1, j, leftColor.getAsColor(), x2, j, rightColor.getAsColor());

			using.setPaint(painter);
			using.fillRect(x1, j, x2-x1, 1);
		}
		// setClip(null) removes all clipping, so a clip the Graphics2D carried before the call is
		// not kept.
		if (clip!=null) {
			using.setClip(null);
		}
	}

	/**
	 * Takes the top-left pixel as background and trims rows and columns made only of it; returns
	 * null when the whole image is that colour. A 10x10 image with content only in rows 3-5 and
	 * columns 2-7 yields Rectangle(2, 3, 6, 3).
	 */
	public static Rectangle getCropRectangle(BufferedImage source) {
		int cropColor = source.getRGB(0, 0);
		int top = 0;
		while (top<source.getHeight() && emptyHorizLine(source, top, cropColor))
			top++;
		if (top==source.getHeight())
			return null;
		// bottom is searched only down to top, and columns only between top and bottom, so rows
		// already trimmed do not affect left and right.
		int bottom = source.getHeight()-1;
		while (bottom>=top && emptyHorizLine(source, bottom, cropColor))
			bottom--;
		int left = 0;
		while (left<source.getWidth() && emptyVertLine(source, left, top, bottom, cropColor))
			left++;
		int right = source.getWidth()-1;
		while (right>=left && emptyVertLine(source, right, top, bottom, cropColor))
			right--;
		return new Rectangle(left, top, right-left+1, bottom-top+1);
	}

	/**
	 * For byte rasters compares raw sample bytes per pixel instead of converting each through
	 * getRGB; other buffers, or any exception thrown on the way, fall back to getCropRectangle.
	 */
	public static Rectangle getCropRectangleFast(BufferedImage source) {
		try {
			WritableRaster raster = source.getRaster();
			DataBuffer dataBuffer = raster.getDataBuffer();
			if (dataBuffer instanceof DataBufferByte)
				return getCropRectangleByte((DataBufferByte)dataBuffer, source.getWidth(), source.getHeight(), raster.getNumDataElements());
			else
				return getCropRectangle(source);
		}
		catch (Throwable e) {
			return getCropRectangle(source);
		}
	}

	/**
	 * Byte-array version of getCropRectangle: elems is the number of bytes per pixel, and the
	 * first elems bytes of the array, the top-left pixel, are the background.
	 */
	private static Rectangle getCropRectangleByte(DataBufferByte dataBuffer, int width, int height, int elems)
	{
		byte[] data = dataBuffer.getData(0);
		byte[] cropColor = new byte[elems];
		for (int i=0; i<cropColor.length; i++)
			cropColor[i] = data[i];
		int top = 0;
		while (top<height && emptyHorizLine(data, width, top, cropColor))
			top++;
		if (top==height)
			return null;
		int bottom = height-1;
		while (bottom>=top && emptyHorizLine(data, width, bottom, cropColor))
			bottom--;
		int left = 0;
		while (left<width && emptyVertLine(data, width, left, top, bottom, cropColor))
			left++;
		int right = width-1;
		while (right>=left && emptyVertLine(data, width, right, top, bottom, cropColor))
			right--;
		return new Rectangle(left, top, right-left+1, bottom-top+1);
	}

	private static boolean emptyVertLine(byte[] data, int width, int x, int top, int bottom,
										byte[] cropColor)
	{
		// delta is the byte length of one row, so p starts at byte x*elems of row top and moves
		// one row down per iteration.
		int delta = width*cropColor.length;
		int p = x*cropColor.length + top*delta;
		for (int j=top; j<=bottom; j++) {
			if (!equals(data, p, cropColor))
				return false;
			p+=delta;
		}
		return true;
	}

	private static boolean emptyHorizLine(byte[] data, int width, int y, byte[] cropColor)
	{
		int delta=cropColor.length;
		// Byte offset of the start of row y.
		int p=width*delta*y;
		for (int i=0; i<width; i++) {
			if (!equals(data, p, cropColor))
				return false;
			p+=delta;
		}
		return true;
	}

	/**
	 * Compares color.length bytes of data from offset x on.
	 */
	private static boolean equals(byte[] data, int x, byte[] color)
	{
		for (int i=0; i<color.length; i++)
			if (data[i+x]!=color[i])
				return false;
		return true;
	}

	/**
	 * Finds the columns blank in every image at once, with the first image's top-left pixel as
	 * background; all widths must match. The range ends at right+1, so content only in columns 4-9
	 * gives IntRange(4, 10), and a fully blank set gives (width, width).
	 */
	public static IntRange getHorizontalCropRange(BufferedImage ... sources) {
		int cropColor = sources[0].getRGB(0, 0);
		int width = sources[0].getWidth();
		for (BufferedImage source : sources) {
			if (source.getWidth()!=width)
				throw new IllegalArgumentException("widths must be equal");
		}
		int left = 0;
		while (left<width && emptyVertLine(sources, left, cropColor))
			left++;
		int right = width-1;
		while (right>=left && emptyVertLine(sources, right, cropColor))
			right--;
		return new IntRange(left, right+1);
	}

	/**
	 * A column is blank only if it holds the background colour over the full height of every
	 * image; heights may differ.
	 */
	private static boolean emptyVertLine(BufferedImage[] sources, int x, int cropColor) {
		for (BufferedImage s : sources) {
			for (int j=0; j<s.getHeight(); j++)
				if (s.getRGB(x, j)!=cropColor)
					return false;
		}
		return true;
	}
	
	/**
	 * Returns a subimage sharing the source's pixel data, or null when the image is a single
	 * colour.
	 */
	public static BufferedImage cropImage(BufferedImage source) {
		Rectangle rect = getCropRectangle(source);
		if (rect==null) {
			return null;
		}
		return source.getSubimage(rect.x, rect.y, rect.width, rect.height);
	}

	private static boolean emptyVertLine(BufferedImage source, int x, int top, int bottom, int cropColor) {
		for (int j=top; j<=bottom; j++)
			if (source.getRGB(x, j)!=cropColor)
				return false;
		return true;
	}

	private static boolean emptyHorizLine(BufferedImage source, int y, int cropColor) {
		for (int i=0; i<source.getWidth(); i++)
			if (source.getRGB(i, y)!=cropColor)
				return false;
		return true;
	}


	/**
	 * Scans every pixel: any alpha strictly between 0 and 255 returns TRANSLUCENT at once, any
	 * alpha of 0 makes the result BITMASK, and otherwise it stays OPAQUE.
	 */
	public static int getTransparency(BufferedImage source) {
		int value = Transparency.OPAQUE;
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++) {
				int rgb = source.getRGB(i, j);
				int alpha = (rgb>>24) & 0xff;
				if (alpha==0)
					value = Transparency.BITMASK;
				else if (alpha!=255)
					return Transparency.TRANSLUCENT;
			}
		return value;
	}

	/**
	 * Returns OPAQUE at once for 3 data elements per pixel or a colour model without alpha, scans
	 * raw int or byte buffers otherwise, and falls back to getTransparency for other buffers or on
	 * any exception.
	 */
	public static int getTransparencyFast(BufferedImage source) {
		try {
			WritableRaster raster = source.getRaster();
			if (raster.getNumDataElements()==3 || !source.getColorModel().hasAlpha())
				return Transparency.OPAQUE;
			DataBuffer dataBuffer = raster.getDataBuffer();
			if (dataBuffer instanceof DataBufferInt)
				return getTransparencyFastInt(dataBuffer);
			else if (dataBuffer instanceof DataBufferByte)
				return getTransparencyFastByte(dataBuffer);
			else
				return getTransparency(source);
		}
		catch (Throwable e) {
			return getTransparency(source);
		}
	}

	private static int getTransparencyFastByte(DataBuffer dataBuffer) {
		byte[] data = ((DataBufferByte)dataBuffer).getData(0);
		int value = Transparency.OPAQUE;
		// Treats every fourth byte from index 3 on as the alpha sample of a 4-byte pixel.
		for (int i=3; i<data.length; i+=4) {
			byte alpha = data[i];
			if (alpha==0)
				value = Transparency.BITMASK;
			else if (alpha!=(byte)255)
				return Transparency.TRANSLUCENT;
		}
		return value;
	}

	private static int getTransparencyFastInt(DataBuffer dataBuffer) {
		int[] data = ((DataBufferInt)dataBuffer).getData(0);
		int value = Transparency.OPAQUE;
		for (int i=0; i<data.length; i++) {
 			// Alpha is the top byte of the packed int.
 			int alpha = (data[i]>>24) & 0xff;
			if (alpha==0)
				value = Transparency.BITMASK;
			else if (alpha!=255)
				return Transparency.TRANSLUCENT;
		}
		return value;
	}

	/**
	 * Scanline flood fill in place: the 4-connected region whose pixels equal the start pixel's
	 * ARGB value is repainted with fillColor. Each popped seed is widened to its whole run and
	 * painted before the rows above and below are scanned, and that painting is what stops a run
	 * from being pushed again.
	 */
	public static void floodFill(BufferedImage source, int startX, int startY, Color fillColor) {
		int bottom = source.getRGB(startX, startY);
		int fillRgb = fillColor.getRGB();
		Stack<Point> stack = new Stack<Point>();
		stack.push(new Point(startX, startY));
		while (!stack.isEmpty()) {
			Point p = stack.pop();
			int l = findLeft(source, bottom, p);
			int r = findRight(source, bottom, p);
			for (int x=l; x<=r; x++)
				source.setRGB(x, p.y, fillRgb);
			if (p.y>0) {
				enqueue(source, stack, bottom, l, r, p.y-1);
			}
			if (p.y<source.getHeight()-1) {
				enqueue(source, stack, bottom, l, r, p.y+1);
			}
		}
	}

	/**
	 * Pushes one seed per maximal run of target-colour pixels in row y between l and r; a run
	 * reaching beyond [l, r] is still filled whole later, because findLeft and findRight widen
	 * each seed. Row x o o x o with l=0, r=4 pushes seeds at 1 and 4.
	 */
	private static void enqueue(BufferedImage source, Stack<Point> stack, int bottom, int l, int r, int y) {
		boolean lastInside = false;
		for (int x=l; x<=r; x++) {
			boolean inside = source.getRGB(x, y)==bottom;
			if (inside && !lastInside)
				stack.push(new Point(x, y));
			lastInside = inside;
		}
	}

	/**
	 * Walks left while pixels match and returns the leftmost matching x of the run; if p itself
	 * does not match the result is p.x+1.
	 */
	private static int findLeft(BufferedImage source, int bottom, Point p) {
		int x = p.x;
		while (x>=0 && source.getRGB(x, p.y)==bottom) x--;
		return x+1;
	}

	/**
	 * Mirror of findLeft, returning the rightmost matching x, or p.x-1 if p does not match.
	 */
	private static int findRight(BufferedImage source, int bottom, Point p) {
		int width = source.getWidth();
		int x = p.x;
		while (x<width && source.getRGB(x, p.y)==bottom) x++;
		return x-1;
	}
	
	/**
	 * Fills the region at start with fillRgb, then traces the outline of the filled pixels as a
	 * GeneralPath along pixel edges. Edges are unit segments keyed by their start corner: a point
	 * in vertBoundaries marks the edge from (x, y) to (x, y+1), a point in horizBoundaries the
	 * edge from (x, y) to (x+1, y). Tracing removes edges as they are walked, so an instance
	 * serves a single getShape call.
	 */
	static public class FillShapeProcessor
	{
		private int fillRgb;
		private Point start;
		private BufferedImage source;
		private Stack<Point> stack;
		private int bottomColor;
		private HashSet<Point> vertBoundaries;
		private HashSet<Point> horizBoundaries;

		public FillShapeProcessor(BufferedImage source, Point start, int fillRgb) {
			this.stack = new Stack<Point>();
			this.vertBoundaries = new HashSet<Point>();
			this.horizBoundaries = new HashSet<Point>();
			this.source = source;
			this.start = start;
			this.fillRgb = fillRgb;
			this.bottomColor = source.getRGB(start.x, start.y);
		}

		/**
		 * The fill runs as in floodFill while recording the bounding box of all painted runs.
		 */
		private Shape getShape() {
			stack.push(start);
			int left  = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int top   = Integer.MAX_VALUE;
			int bottom= Integer.MIN_VALUE;
			while (!stack.isEmpty()) {
				Point p = stack.pop();
				top = Math.min(top, p.y);
				bottom = Math.max(bottom, p.y);
				int l = findLeft(source, bottomColor, p);
				int r = findRight(source, bottomColor, p);
				left = Math.min(left, l);
				right = Math.max(right, r);
				for (int x=l; x<=r; x++)
					source.setRGB(x, p.y, fillRgb);
				if (p.y>0) {
					enqueue(source, stack, bottomColor, l, r, p.y-1);
				}
				if (p.y<source.getHeight()-1) {
					enqueue(source, stack, bottomColor, l, r, p.y+1);
				}
			}
			// Row pass: where the inside state flips between neighbours in a row, a vertical edge
			// lies at that x, and a run touching right closes at right+1. Row o i i o in columns
			// 0-3 gives edges at x=1 and x=3.
			for (int j=top; j<=bottom; j++) {
				boolean lastInside = false;
				for (int i=left; i<=right; i++) {
					// Inside means equal to fillRgb, so any pixel in the box that already had that
					// colour counts as part of the shape.
					boolean inside = source.getRGB(i, j)==fillRgb;
					if (inside != lastInside) {
						vertBoundaries.add(new Point(i, j));
					}
					lastInside = inside;
				}
				if (lastInside)
					vertBoundaries.add(new Point(right+1, j));
			}
			// Column pass doing the same from top to bottom, recording horizontal edges, with
			// bottom+1 closing runs that reach the last row.
			for (int i=left; i<=right; i++) {
				boolean lastInside = false;
				for (int j=top; j<=bottom; j++) {
					boolean inside = source.getRGB(i, j)==fillRgb;
					if (inside != lastInside) {
						horizBoundaries.add(new Point(i, j));
					}
					lastInside = inside;
				}
				if (lastInside)
					horizBoundaries.add(new Point(i, bottom+1));
			}
			// Each createBoundary call consumes the vertical edges of one closed contour, so the
			// loop yields the outer outline and one contour per hole.
			ArrayList<GeneralPath> paths = new ArrayList<GeneralPath>();
			while (!vertBoundaries.isEmpty()) {
				paths.add(createBoundary());
			}
			if (paths.size()==1)
				return paths.get(0);
			// The contour whose bounds start furthest left is taken as the outer outline; the
			// others are appended to it unconnected, and the even-odd rule makes them cut holes.
			int outerIndex = -1;
			int outerLeft = Integer.MAX_VALUE;
			for (int i=0; i<paths.size(); i++) {
				left = paths.get(i).getBounds().x;
				if (left<outerLeft) {
					outerLeft = left;
					outerIndex = i;
				}
			}
			GeneralPath outerPath = paths.remove(outerIndex);
			for (GeneralPath inner : paths)
				outerPath.append(inner, false);
			return outerPath;
		}

		/**
		 * Traces one closed contour, alternating a horizontal run and a vertical run at each
		 * corner, until it is back at the starting corner.
		 */
		private GeneralPath createBoundary() {
			Point startPoint = vertBoundaries.iterator().next();
			// Moves to the top of the vertical edge run without removing anything, so the start is
			// a corner where the outline first goes horizontally.
			startPoint = goUp(startPoint, false);
			Point p = startPoint;
			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			path.moveTo(p.x, p.y);
			do {
				// A horizontal edge starting at p means the outline goes right; otherwise the edge
				// ending at p is followed to the left. The asserts state that exactly one of the
				// two exists at a corner.
				if (horizBoundaries.contains(p)) {
					assert !horizBoundaries.contains(new Point(p.x-1, p.y));
					p = goRight(p);
				}
				else {
					assert horizBoundaries.contains(new Point(p.x-1, p.y));
					p = goLeft(p);
				}
				path.lineTo(p.x, p.y);
				// Likewise for vertical runs: an edge starting at p leads down, otherwise the edge
				// ending at p leads up.
				if (vertBoundaries.contains(p)) {
					assert !vertBoundaries.contains(new Point(p.x, p.y-1));
					p = goDown(p);
				}
				else {
					assert vertBoundaries.contains(new Point(p.x, p.y-1));
					p = goUp(p);
				}
				path.lineTo(p.x, p.y);
			} while (!p.equals(startPoint));
			return path;
		}

		/**
		 * Walks up while the edge above the current point exists, removing each one when remove is
		 * true, and returns the top of the run.
		 */
		private Point goUp(Point p, boolean remove) {
			Point newP = p;
			do {
				p = newP;
				newP = new Point(p.x, p.y-1);
			} while (remove ? vertBoundaries.remove(newP) : vertBoundaries.contains(newP));
			return p;
		}

		private Point goUp(Point p) {
			return goUp(p, true);
		}

		/**
		 * Removes the edge starting at p and each following one below it, returning where the run
		 * ends: edges at (5,2) and (5,3) from p=(5,2) lead to (5,4).
		 */
		private Point goDown(Point p) {
			vertBoundaries.remove(p);
			do {
				p = new Point(p.x, p.y+1);
			} while (vertBoundaries.remove(p));
			return p;
		}

		/**
		 * Removes edges ending at the current point one by one while walking left, and returns the
		 * leftmost corner reached: from (5,2) with edges at (4,2) and (3,2) it returns (3,2).
		 */
		private Point goLeft(Point p) {
			Point newP = p;
			do {
				p = newP;
				newP = new Point(p.x-1, p.y);
			} while (horizBoundaries.remove(newP));
			return p;
		}

		/**
		 * Removes the edge at p and those following it to the right, returning the corner after
		 * the last one.
		 */
		private Point goRight(Point p) {
			horizBoundaries.remove(p);
			do {
				p = new Point(p.x+1, p.y);
			} while (horizBoundaries.remove(p));
			return p;
		}
	}
	
	/**
	 * Besides returning the outline, repaints the start region of source with fillColor.
	 */
	public static Shape getFillShape(BufferedImage source, int startX, int startY, Color fillColor) {
		return new FillShapeProcessor(source, new Point(startX, startY), fillColor.getRGB()).getShape();
	}
	
	/**
	 * Builds the full image rectangle plus the outline of every oldColor region in one even-odd
	 * path, so those regions cut holes into the rectangle; source is changed, the regions being
	 * repainted with fillColor.
	 */
	public static Shape getTransparencyShape(BufferedImage source, Color oldColor, Color fillColor) {
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		path.moveTo(0, 0); 
		path.lineTo(source.getWidth(), 0);
		path.lineTo(source.getWidth(), source.getHeight());
		path.lineTo(0, source.getHeight());
		path.lineTo(0, 0);
		Shape[] shapes = getFillShapes(source, oldColor, fillColor);
		for (int i=0; i<shapes.length; i++)
			path.append(shapes[i], false);		
		return path;
	}
	
	/**
	 * Scans row by row for oldColor pixels; each hit's region is traced while being painted the
	 * marker colour (1, 2, 3), then floodFill starts at the same pixel, whose colour is now the
	 * marker, and repaints the marked region with fillColor. A painted region no longer matches
	 * oldColor, so it is not traced twice.
	 */
	public static Shape[] getFillShapes(BufferedImage source, Color oldColor, Color fillColor) {
		ArrayList<Shape> shapes = new ArrayList<Shape>();
		int oldRgb = oldColor.getRGB();
		int auxiColor = new Color(1, 2, 3).getRGB();
		for (int j=0; j<source.getHeight(); j++)
			for (int i=0; i<source.getWidth(); i++)
				if (source.getRGB(i, j)==oldRgb) {
					shapes.add(new FillShapeProcessor(source, new Point(i, j), auxiColor).getShape());
					floodFill(source, i, j, fillColor);
				}
		return shapes.toArray(new Shape[shapes.size()]);
	}

	/**
	 * Converts an int-backed image into a byte image with an IndexColorModel whose index 0 is the
	 * transparent colour, or opaque white when transparentColor is null. The palette size sets the
	 * depth: 3 entries take 2 bits, 10 take 4, more than 16 take 8.
	 */
	public static BufferedImage toIndexedImage(BufferedImage source, Color transparentColor) {
		int iTransparentColor = transparentColor!=null ? transparentColor.getRGB() : 0xffffffff;
		Hashtable<Integer, Byte> colorMap = new Hashtable<Integer, Byte>();
		int[] sourceData = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
		int[] colors = computeIndexedColorSpace(sourceData, iTransparentColor, colorMap);
		int bitsPerPixel;
		if (colors.length>16)
			bitsPerPixel = 8;
		else if (colors.length>4)
			bitsPerPixel = 4;
		else if (colors.length>2)
			bitsPerPixel = 2;
		else
			bitsPerPixel = 1;
		WritableRaster raster = createRaster(source, bitsPerPixel);
		byte[] destData = ((DataBufferByte)raster.getDataBuffer()).getData();
		// computeIndexedColorSpace leaves the transparent colour out of colorMap, so it is mapped
		// to index 0 here before every pixel is looked up.
		colorMap.put(iTransparentColor, (byte)0);
		translateColors(colorMap, sourceData, destData, source.getWidth(), bitsPerPixel);
		// The colour model ignores the palette's alpha byte and marks index 0 as transparent.
		IndexColorModel cmodel = new IndexColorModel(bitsPerPixel, colors.length,
				colors, 0, false, 0, DataBuffer.TYPE_BYTE);
		return new BufferedImage(cmodel, raster, false, new Hashtable<String, Object>());
	}

	/**
	 * Writes each pixel's palette index. At 8 bits the byte array follows pixel order directly; at
	 * 1, 2 or 4 bits several pixels share a byte.
	 */
	private static void translateColors(Hashtable<Integer, Byte> colorMap,
										int[] sourceData, byte[] data,
										int width, int bitsPerPixel)
	{
		if (bitsPerPixel==8) {
			for (int i=0; i<data.length; i++)
				data[i] = colorMap.get(sourceData[i]);
		}
		else {
			int destOffset = 0;
			int pixelsPerByte = 8/bitsPerPixel;
			for (int i=0; i<sourceData.length; i++) {
				// At the start of each source row destOffset moves up to a multiple of
				// pixelsPerByte via MathUtils.modCeil, so every row begins on a fresh byte as a
				// packed raster lays them out.
				if (i%width==0)
					destOffset=MathUtils.modCeil(destOffset, pixelsPerByte);
				byte c = colorMap.get(sourceData[i]); 
				// Example at 2 bits per pixel: pixelsPerByte is 4, so a pixel at offset 6 goes
				// into byte 1 shifted left by 2*(4-2-1)=2. OR-ing relies on the new raster's bytes
				// starting at zero.
				data[destOffset/pixelsPerByte] |= toByte(c << (bitsPerPixel*(pixelsPerByte-(destOffset % pixelsPerByte)-1)));
	/*				an individual pixel has its most significant bit appear first in the format 
				You should store the leftmost bitmap pixel in the most significant 4 bits (of 8 bits) 
				in the first byte, the next bitmap pixel in the next 4 bits, 
				then the third bitmap pixel in the second byte's most significant nibble, 
				and so forth.
	*/
				destOffset++;
		   	}
		}
	}

	/**
	 * 8-bit palettes use one byte per pixel; smaller depths use a packed raster with several
	 * pixels per byte.
	 */
	private static WritableRaster createRaster(	BufferedImage source,
												int bitsPerPixel)
	{
		if (bitsPerPixel==8)
			return Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
				source.getWidth(), source.getHeight(), 1, null);
		else
			return Raster.createPackedRaster(DataBuffer.TYPE_BYTE, source.getWidth(), source.getHeight(), 1, bitsPerPixel, null);
	}

	private static byte toByte(int i) {
		return (byte)(i>128 ? i-256 : i);
	}

	private static int fromByte(byte b) {
		return (b<0) ? b+128 : b;
	}
	
	/**
	 * Counts each non-transparent colour and builds the palette, filling colorMap with
	 * colour-to-index entries. Fewer than 255 distinct colours each get their own entry at indices
	 * 1..n; otherwise they are reduced to 255 entries by a weighted median cut.
	 */
	private static int[] computeIndexedColorSpace(	int[] sourceData,
													int transparentColor,
													Hashtable<Integer, Byte> colorMap)
	{
		Hashtable<Integer, Integer> distColors = new Hashtable<>();
		for (int d : sourceData) {
			if (d!=transparentColor) {
				Integer c = distColors.get(d);
				distColors.put(d, (c!=null ? c : 0)+1);
			}
		}
		if (distColors.size()<255) {
			int[] colors = new int[distColors.size()+1];
			colors[0] = transparentColor; 
			int i = 1;
			for (int c : distColors.keySet()) {
				colors[i] = c;
				colorMap.put(c, toByte(i++));
			}
			return colors;
		}
		double exp = 0.5;
		int totalWeight = 0;
		for (Map.Entry<Integer, Integer> e : distColors.entrySet()) {
			// Weights are sqrt(100*count), rounded, so frequent colours gain less than linearly: a
			// count of 4 gives 20, a count of 100 gives 100.
			int newValue = MathUtils.round(Math.pow(100*e.getValue(), exp)+1e-5);
			e.setValue(newValue);
			totalWeight += newValue;
		}
		Integer[] distColorsArray = distColors.keySet().toArray(new Integer[distColors.size()]);
		// index is a one-element array so that all recursive calls share and advance one next-free
		// palette slot.
		int[] index = new int[1];
		int[] colors = new int[256];
		colors[index[0]++] = transparentColor;
		computeIndexedColorSpace(distColorsArray, 0, distColorsArray.length, colors, index, 255, totalWeight, distColors, colorMap);
		return colors;
	}

	/**
	 * Assigns availColorCount palette entries to distColors[lo, hi), splitting both the colour
	 * range and the entry count in two, so leaves are reached in palette order. Each call gets at
	 * least as many distinct colours as entries, so no leaf is empty.
	 */
	private static void computeIndexedColorSpace(	Integer[] distColors, int lo, int hi,
													int[] colors, int[] index,
													int availColorCount, int totalWeight,
													Hashtable<Integer, Integer> colorWeights,
													Hashtable<Integer, Byte> colorMap)
	{
		// Leaf: every colour in the range gets the current index, and the entry is their
		// weight-averaged opaque RGB, divided by the total weight with MathUtils.div.
		if (availColorCount==1) {
			int rs=0, gs=0, bs=0;
			int size = 0;
			byte b = toByte(index[0]);
			for (int i=lo; i<hi; i++) {
				int d = distColors[i];
				int weight = colorWeights.get(d);
				colorMap.put(d, b);
				rs+=((d>>rshift)&0xff)*weight;
				gs+=((d>>gshift)&0xff)*weight;
				bs+=((d>>bshift)&0xff)*weight;
				size+=weight;
			}
			colors[index[0]] = new Color(MathUtils.div(rs, size), MathUtils.div(gs, size), MathUtils.div(bs, size)).getRGB();
			index[0]++;
		}
		else {
			int[][] env = calculateRgbEnvelope(distColors, lo, hi);
			int shift = 0;
			// Channel spreads are scaled by 5, 6 and 4 for red, green and blue, and the range is
			// sorted on the channel with the largest scaled spread; ties with green go to green,
			// and a red-blue tie goes to red.
			int rd = (env[0][1] - env[0][0])*5;
			int gd = (env[1][1] - env[1][0])*6;
			int bd = (env[2][1] - env[2][0])*4;
			if (bd>rd) {
				if (bd>gd)
					shift = bshift;
				else
					shift = gshift;
			}
			else
				if (rd>gd)
					shift = rshift;
				else
					shift = gshift;
			final int fShift = shift; 
			Arrays.sort(distColors, lo, hi, new Comparator<Integer>() {
				@Override
				public int compare(Integer c1, Integer c2) {
					return ((c1>>fShift)&0xff) - ((c2>>fShift)&0xff);					
				}
			});
			// An odd count gives the extra entry to the left: 255 splits into 128 and 127.
			int rightHalf = availColorCount/2;
			int leftHalf = availColorCount - rightHalf;

			int mid = -1;
			// The split aims for the left part to carry its proportional share of the weight;
			// colorCountArray[k] holds the weight of the colours before lo+k.
			int desiredLeftColorWeight = MathUtils.div(totalWeight * leftHalf, availColorCount);
			int currentLeftColorWeight = 0;
			int[] colorCountArray = new int[hi-lo];
			for (int i=lo; i<hi; i++) {
				int d = distColors[i];
				int weight = colorWeights.get(d);
				colorCountArray[i-lo] = currentLeftColorWeight;
				// mid lands just before the first colour at which the accumulated weight reaches
				// the target.
				if (mid==-1 && currentLeftColorWeight>=desiredLeftColorWeight)
					mid = i-1;
				currentLeftColorWeight += weight;
			}
			// Clamps mid so the right part keeps at least rightHalf colours and the left at least
			// leftHalf, keeping the count rule for both recursive calls.
			if (mid==-1 || hi-mid<rightHalf) {
				mid = hi-rightHalf;
			}
			else
				if (mid-lo<leftHalf) {
					mid = lo + leftHalf;
				}
			// leftColorCount is the exact weight of [lo, mid), passed on so each half splits by
			// its own total.
			int leftColorCount = colorCountArray[mid-lo];
			colorCountArray = null;
			computeIndexedColorSpace(distColors, lo, mid, colors, index, leftHalf, leftColorCount, colorWeights, colorMap);
			computeIndexedColorSpace(distColors, mid, hi, colors, index, rightHalf, totalWeight - leftColorCount, colorWeights, colorMap);
		}
	}

	/**
	 * Names the channel for a shift value, reporting blue for anything but 8 and 16.
	 */
	private static String toString(int shift) {
		switch (shift) {
			case gshift: return "green";
			case rshift: return "red";
			default: return "blue";
		}
	}

	/**
	 * Formats an envelope as [min max] per channel followed by its volume, the product of the
	 * inclusive range sizes; [0 1][0 0][0 3] has volume 8.
	 */
	private static String toString(int[][] env) {
		StringBuilder b = new StringBuilder();
		int volume = 1;
		for (int j=0; j<env.length; j++) {
			b.append("[");
			for (int i=0; i<env[j].length; i++) {
				if (i!=0) b.append(" ");
				b.append(env[j][i]);
			}
			b.append("]");
			volume *= env[j][1]-env[j][0]+1;
		}
		b.append(" ").append(volume);
		return b.toString();
	}

	private static int[][] calculateRgbEnvelope(Integer[] distColors, int lo, int hi) {
		// Sentinels 300 and -300 lie outside 0-255, so the first colour sets both bounds of every
		// channel.
		int[][] env = {{300, -300}, {300, -300}, {300, -300}};
		for (int i=lo; i<hi; i++) {
			int d = distColors[i];
			int r = (d>>rshift)&0xff;
			int g = (d>>gshift)&0xff;
			int b = (d>>bshift)&0xff;
			if (r < env[0][0]) env[0][0] = r;
			if (r > env[0][1]) env[0][1] = r;
			if (g < env[1][0]) env[1][0] = g;
			if (g > env[1][1]) env[1][1] = g;
			if (b < env[2][0]) env[2][0] = b;
			if (b > env[2][1]) env[2][1] = b;
		}
		return env;
	}

	/**
	 * Replaces each pixel in place by the transformer's result, which receives the colour with its
	 * alpha.
	 */
	public static void transform(BufferedImage image, CollectionUtils.Transformer<Color, Color> transformer) {
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				image.setRGB(i, j, transformer.transform(new Color(image.getRGB(i, j), true)).getRGB());
			}
	}

	/**
	 * Returns a copy of the source's type, padded by insets and filled with the top-left pixel's
	 * colour including alpha, with the image drawn at (insets.left, insets.top).
	 */
	public static BufferedImage enlarge(BufferedImage image, Insets insets) {
		int color = image.getRGB(0, 0);
		BufferedImage dest = new BufferedImage(image.getWidth()+insets.left+insets.right,
				image.getHeight()+insets.top+insets.bottom, image.getType());
		Graphics2D g = dest.createGraphics();
		Shape oldClip = g.getClip();
		g.setColor(new Color(color, true));
		g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
		g.setClip(oldClip);
		g.drawImage(image, insets.left, insets.top, null);
		return dest;
	}
	

	/**
	 * Encodes to PNG bytes in memory; an IOException is rethrown through Exceptions.wrap.
	 */
	public static byte[] encodeBitmapPng(RenderedImage image) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ImageIO.write(image, "png", stream);
			return stream.toByteArray();
		}
		catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * ImageIO.read returns null when no registered reader recognises the data.
	 */
	public static BufferedImage decodeBitmap(byte[] data) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			return ImageIO.read(stream);
		}
		catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}


	/**
	 * Nearest-neighbour scaling into a new w x h TYPE_INT_ARGB image, with readers for int buffers
	 * and byte rasters of 4, 3 or 1 bands. Any failure, including an unsupported layout, prints
	 * the stack trace and returns dest, which may then be blank or partly filled.
	 */
	public static BufferedImage fastReplicateScale(BufferedImage src, int w, int h) {
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		try {
			DataBuffer srcDataBuffer = src.getRaster().getDataBuffer();
			if (srcDataBuffer instanceof DataBufferInt)
				return fastReplicateScaleInt(src, w, h, dest, (DataBufferInt)srcDataBuffer);
			else if (src.getRaster().getNumBands()==4)
				return fastReplicateScaleByte4(src, w, h, dest, (DataBufferByte)srcDataBuffer);
			else if (src.getRaster().getNumBands()==3)
				return fastReplicateScaleByte3(src, w, h, dest, (DataBufferByte)srcDataBuffer);
			else if (src.getRaster().getNumBands()==1)
				return fastReplicateScaleByte1(src, w, h, dest, (DataBufferByte)srcDataBuffer);
			else throw new IllegalArgumentException();	
		}
		catch (Throwable e) {
			e.printStackTrace();
			return dest;
		}
	}

	private static BufferedImage fastReplicateScaleByte4(BufferedImage src, int w,
														int h, BufferedImage dest,
														DataBufferByte srcDataBuffer)
	{
		byte[] srcData = srcDataBuffer.getData();
		int[] destData = ((DataBufferInt)dest.getRaster().getDataBuffer()).getData();
		int sw = src.getWidth();
		// Steps are 16.16 fixed point: 100 source columns onto 40 give xInc=163840, i.e. 2.5, so
		// destination column 3 reads source column 491520>>16=7. sw*65536 stays within int only
		// for sides below 32768.
		int xInc = sw*65536/w;
		int yInc = src.getHeight()*65536/h;
			
		int c  = 0, yAcc=0;
		for (int j=0; j<h; j++) {
			int iSrc = (yAcc>>16)*sw;
			int xAcc = 0;
			for (int i=0; i<w; i++) {
				int s=(iSrc+(xAcc>>16))<<2;
				// Byte 0 of each pixel goes to bits 16-23, byte 1 to 8-15, byte 2 to 0-7 and byte
				// 3 to the alpha byte.
				destData[c++] = (srcData[s+2]&0xff) + ((srcData[s+1]&0xff)<<8) + ((srcData[s]&0xff)<<16) + ((srcData[s+3]&0xff)<<24);
				xAcc += xInc;
			}
			yAcc += yInc;
		}
		return dest;
	}

	private static BufferedImage fastReplicateScaleByte3(BufferedImage src, int w,
														int h, BufferedImage dest,
														DataBufferByte srcDataBuffer)
	{
		byte[] srcData = srcDataBuffer.getData();
		int[] destData = ((DataBufferInt)dest.getRaster().getDataBuffer()).getData();
		int sw = src.getWidth();
		int xInc = sw*65536/w;
		int yInc = src.getHeight()*65536/h;
			
		int c  = 0, yAcc=0;
		for (int j=0; j<h; j++) {
			int iSrc = (yAcc>>16)*sw;
			int xAcc = 0;
			for (int i=0; i<w; i++) {
				int s=(iSrc+(xAcc>>16))*3;
				// Same byte placement as the 4-band case, with alpha forced to 255.
				destData[c++] = (srcData[s+2]&0xff) + ((srcData[s+1]&0xff)<<8) + ((srcData[s+0]&0xff)<<16) + (255<<24);
				xAcc += xInc;
			}
			yAcc += yInc;
		}
		return dest;
	}

	private static BufferedImage fastReplicateScaleByte1(	BufferedImage src, int w,
															int h, BufferedImage dest,
															DataBufferByte srcDataBuffer)
	{
		byte[] srcData = srcDataBuffer.getData();
		int[] destData = ((DataBufferInt)dest.getRaster().getDataBuffer()).getData();
		int sw = src.getWidth();
		int xInc = sw*65536/w;
		int yInc = src.getHeight()*65536/h;
			
		int c  = 0, yAcc=0;
		for (int j=0; j<h; j++) {
			int iSrc = (yAcc>>16)*sw;
			int xAcc = 0;
			for (int i=0; i<w; i++) {
				int b=srcData[iSrc+(xAcc>>16)]&0xff;
				// One byte per pixel copied into all three colour channels, fully opaque.
				destData[c++] = b + (b<<8) + (b<<16) + (255<<24);
				xAcc += xInc;
			}
			yAcc += yInc;
		}
		return dest;
	}

	private static BufferedImage fastReplicateScaleInt(	BufferedImage src, int w,
														int h, BufferedImage dest,
														DataBufferInt srcDataBuffer)
	{
		int[] srcData = srcDataBuffer.getData();
		int[] destData = ((DataBufferInt)dest.getRaster().getDataBuffer()).getData();
		int sw = src.getWidth();
		int xInc = sw*65536/w;
		int yInc = src.getHeight()*65536/h;
			
		int c  = 0, yAcc=0;
		for (int j=0; j<h; j++) {
			int iSrc = (yAcc>>16)*sw;
			int xAcc = 0;
			for (int i=0; i<w; i++) {
				destData[c++] = srcData[iSrc+(xAcc>>16)];
				xAcc += xInc;
			}
			yAcc += yInc;
		}
		return dest;
	}

	/**
	 * Magnifies the rectangle (x, y, w, h) of an int-backed image to fill a new image of the
	 * source's size and type by nearest neighbour. Zooming a 200-pixel-wide source with w=100
	 * gives xInc=32768, i.e. 0.5, so each source column appears twice.
	 */
	public static BufferedImage fastZoom(BufferedImage src, int x, int y, int w, int h) {
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		int[] srcData = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
		int[] destData = ((DataBufferInt)dest.getRaster().getDataBuffer()).getData();
		int sw = src.getWidth();
		int xInc = w*65536/sw;
		int yInc = h*65536/src.getHeight();
			
		int c  = 0, yAcc=y<<16;
		for (int j=0; j<src.getHeight(); j++) {
			int iSrc = (yAcc>>16)*sw;
			int xAcc = x<<16;
			for (int i=0; i<sw; i++) {
				int s=iSrc+(xAcc>>16);
				// Reads past the end of the data array write nothing.
				if (s < srcData.length)
					destData[c++] = srcData[s];
				xAcc += xInc;
			}
			yAcc += yInc;
		}
		return dest;
	}

	/**
	 * Quarter turn counterclockwise: source (i, j) lands at (j, width-1-i), so the top row becomes
	 * the left column read bottom to top. Non-opaque sources give TYPE_INT_ARGB and others
	 * TYPE_INT_RGB, as in the other turns and flips.
	 */
	public static BufferedImage rotate90(BufferedImage image) {
		BufferedImage rotated = new BufferedImage(image.getHeight(), image.getWidth(),
						image.getTransparency()!=Transparency.OPAQUE ?
							 BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				rotated.setRGB(j, image.getWidth()-i-1, image.getRGB(i, j));
			}
		return rotated;
	}

	/**
	 * Quarter turn clockwise: (i, j) lands at (height-1-j, i), so the top row becomes the right
	 * column read top to bottom.
	 */
	public static BufferedImage rotate270(BufferedImage image) {
		BufferedImage rotated = new BufferedImage(image.getHeight(), image.getWidth(),
						image.getTransparency()!=Transparency.OPAQUE ?
							 BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				rotated.setRGB(image.getHeight()-j-1, i, image.getRGB(i, j));
			}
		return rotated;
	}

	/**
	 * Half turn: each pixel moves to the diagonally opposite position.
	 */
	public static BufferedImage rotate180(BufferedImage image) {
		BufferedImage rotated = new BufferedImage(image.getWidth(), image.getHeight(),
						image.getTransparency()!=Transparency.OPAQUE ?
							 BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				rotated.setRGB(image.getWidth()-i-1, image.getHeight()-j-1, image.getRGB(i, j));
			}
		return rotated;
	}

	/**
	 * Mirrors top to bottom.
	 */
	public static BufferedImage flipY(BufferedImage image) {
		BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(),
						image.getTransparency()!=Transparency.OPAQUE ?
							 BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				flipped.setRGB(i, image.getHeight()-j-1, image.getRGB(i, j));
			}
		return flipped;
	}

	/**
	 * Mirrors left to right.
	 */
	public static BufferedImage flipX(BufferedImage image) {
		BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(),
						image.getTransparency()!=Transparency.OPAQUE ?
							 BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				flipped.setRGB(image.getWidth()-i-1, j, image.getRGB(i, j));
			}
		return flipped;
	}

	/**
	 * Exact ARGB comparison, so a pixel with the same RGB but another alpha does not count; stops
	 * at the first match.
	 */
	public static boolean hasColor(BufferedImage image, Color color) {
		int c = color.getRGB();
		for (int j=0; j<image.getHeight(); j++)
			for (int i=0; i<image.getWidth(); i++) {
				if (image.getRGB(i, j)==c) return true;
			}
		return false;
	}
	
	/**
	 * Mixes every pixel in place with bgColor by frac through ColorManager.mixColorsRgb; pixels
	 * that were not fully opaque keep their own alpha instead of the mix's.
	 */
	public static void blend(BufferedImage phaseImage, float frac, Color bgColor) {
		for (int j=0; j<phaseImage.getHeight(); j++)
			for (int i=0; i<phaseImage.getWidth(); i++) {
				Color c = new Color(phaseImage.getRGB(i, j), true);
				Color m = ColorManager.mixColorsRgb(c, bgColor, frac);
				if (c.getAlpha()!=255) {
					m = new Color(m.getRed(), m.getGreen(), m.getBlue(), c.getAlpha());
				}
				phaseImage.setRGB(i, j, m.getRGB());
			}
	}
}
