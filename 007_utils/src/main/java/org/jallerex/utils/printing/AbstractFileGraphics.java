/*
 * Records Java2D drawing calls by driving a real Graphics2D that keeps the current state, while
 * abstract write* hooks let subclasses serialize each change or drawing. Saved transforms and
 * clips share one stack. setTransform and setClip pop it back to a matching entry, writing a
 * restore action for every entry popped. A clip save is queued in pendingOperations and runs only
 * when flushed. Images are deduplicated by byte content in a map and counter that callers may
 * share. Their bytes are queued as pending file writes. An optional bounding box accumulates drawn
 * bounds in root coordinates.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ShapeWrapper;

public abstract class AbstractFileGraphics extends Graphics2D {

	/**
	 * Delegate that holds transform, clip, color, font and stroke, so getters and equality checks
	 * answer without reading back the output.
	 */
	protected Graphics2D graphics;
	
	/**
	 * Image id to a job that writes that image's bytes; filled by scheduleImageWrite and handed
	 * out through getPendingWrites.
	 */
	private Hashtable<String, WriteFileJob> pendingWrites = new Hashtable<String, WriteFileJob>();
	/**
	 * Keyed by Arrays.hashCode of image bytes; the list holds every image with that hash, since
	 * different bytes can collide.
	 */
	protected Map<Integer, ArrayList<FilePrinterJobImpl.ImageInfo>> images;

	/**
	 * One-element array so several instances given the same array draw image numbers from one
	 * counter.
	 */
	protected int[] imageCount;
	protected String jobId;

	/**
	 * Forces the first setColor to be written even when it equals the delegate's default color.
	 */
	private boolean firstColor=true;
	
	protected AbstractFileGraphics(Map<Integer, ArrayList<FilePrinterJobImpl.ImageInfo>> images,
			String jobId, int[] imageCount, PageFormat pageFormat,
			Graphics2D graphics) {
		if (images == null) {
			images = new Hashtable<Integer, ArrayList<FilePrinterJobImpl.ImageInfo>>();
		}
		if (imageCount == null) {
			imageCount = new int[1];
		}
		this.images = images;
		this.graphics = graphics == null ? newGraphics() : graphics;
		this.imageCount = imageCount;
		this.jobId = jobId;
		// Root transform and its inverse let updateBb express shapes in root coordinates; if
		// inversion fails the stack trace is printed and the inverse stays null.
		rootTransform = this.graphics.getTransform();
		try {
			rootTransformInv = rootTransform.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		
		// Called for its side effect: queues a deferred saveClip of the initial clip.
		if (pageFormat!=null) {
			getClip();
		}
	}

	private Graphics2D newGraphics() {
		Graphics2D graphics = MySwingUtils.createCompatibleGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return graphics;
	}

	/**
	 * Only exact BasicStroke instances qualify, because writeStroke receives the stroke cast to
	 * BasicStroke; other strokes still reach the delegate but are not written.
	 */
	protected boolean isSerializableStroke(Stroke stroke) {
		return stroke.getClass() == BasicStroke.class;
	}

	@Override
	public void setStroke(Stroke s) {
		if (s.equals(getStroke())) {
			return;
		}
		
		graphics.setStroke(s);
		if (isSerializableStroke(s)) {
			writeStroke((BasicStroke) s);
		}
	}

	protected abstract void writeStroke(BasicStroke s);

	/**
	 * Every translate, rotate, shear and scale variant is turned into an AffineTransform and
	 * passed to transform(AffineTransform), so subclasses handle a single path.
	 */
	@Override
	public void translate(double tx, double ty) {
		transform(AffineTransform.getTranslateInstance(tx, ty));
	}

	@Override
	public void translate(int x, int y) {
		transform(AffineTransform.getTranslateInstance(x, y));
	}

	@Override
	public void rotate(double theta) {
		transform(AffineTransform.getRotateInstance(theta));
	}

	@Override
	public void rotate(double theta, double x, double y) {
		transform(AffineTransform.getRotateInstance(theta, x, y));
	}

	@Override
	public void shear(double shx, double shy) {
		transform(AffineTransform.getShearInstance(shx, shy));
	}

	@Override
	public void scale(double sx, double sy) {
		transform(AffineTransform.getScaleInstance(sx, sy));
	}

	/**
	 * Holds AffineTransform entries for saved transforms and ShapeWrapper entries for saved clips,
	 * in save order.
	 */
	protected Stack<Object> transformAndClipStack = new Stack<Object>();

	@Override
	public void setTransform(AffineTransform Tx) {
		// Example: with stack [T0, clipA, T1], setTransform(T0) pops T1 (restoreTransform), clipA
		// (restoreClip), then T0 (restoreTransform) and stops. If T0 was never saved, this throws,
		// and the delegate has already been changed by then.
		if (graphics.getTransform().equals(Tx)) {
			return;
		}
		// Cached bounding-box mapping and clip depend on the transform, so they are recomputed on
		// next use.
		bbTransform = null;
		bbClip = null;

		graphics.setTransform(Tx);
		while (true) {
			if (transformAndClipStack.isEmpty()) {
				throw new IllegalStateException(
						"Setting transform not previsously saved " + Tx);
			}
			Object top = transformAndClipStack.pop();

			if (top instanceof Shape) {
				writeType(ActionType.restoreClip);
				continue;
			}

			writeType(ActionType.restoreTransform);

			if (top.equals(Tx)) {
				break;
			}
		}
	}

	/**
	 * Deferred actions by type. A later put of the same type replaces the runnable but keeps the
	 * entry's original position in LinkedHashMap order.
	 */
	protected LinkedHashMap<ActionType, Runnable> pendingOperations = new LinkedHashMap<ActionType, Runnable>();
	protected int currentTransform;

	@Override
	public AffineTransform getTransform() {
		return graphics.getTransform();
	}

	@Override
	public Stroke getStroke() {
		return graphics.getStroke();
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		return graphics.getFontRenderContext();
	}

	@Override
	public Graphics create() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Color getColor() {
		// Runs any queued setColor action before answering.
		flush(ActionType.setColor);
		return graphics.getColor();
	}

	@Override
	public void setColor(Color c) {
		// Null is ignored; a color equal to the current one is skipped, except on the very first
		// call.
		if (c == null || (!firstColor && c.equals(graphics.getColor()))) {
			return;
		}
		firstColor=false;
		graphics.setColor(c);
		writeColor(c);

	}

	protected abstract void writeColor(Color c);

	@Override
	public void setPaintMode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setXORMode(Color c1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Font getFont() {
		return graphics.getFont();
	}

	@Override
	public void setFont(Font font) {
		// Three encodings: transformed fonts get writeFontTransformed; the same family as an
		// untransformed current font gets writeFontVariant; anything else gets writeFont. The
		// delegate is updated only afterwards, so these comparisons see the previous font.
		if (font.equals(graphics.getFont())) {
			return;
		}
		if (font.isTransformed()) {
			writeFontTransformed(font);
		} else if (graphics.getFont().getName().equals(font.getName())
				&& !graphics.getFont().isTransformed()) {
			writeFontVariant(font);
		} else {

			writeFont(font);
		}
		graphics.setFont(font);
	}

	protected abstract void writeFontTransformed(Font font);

	protected abstract void writeFont(Font font);

	protected abstract void writeFontVariant(Font font);

	@Override
	public FontMetrics getFontMetrics(Font f) {
		return graphics.getFontMetrics(f);
	}

	@Override
	public java.awt.Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clip(Shape s) {
		// Runs the queued clip save first, then pushes the clip in force before intersecting, so
		// setClip can unwind back to it.
		bbClip = null;
		flush(ActionType.saveClip);
		transformAndClipStack.push(new ShapeWrapper(graphics.getClip()));
		writeClip(s);

		graphics.clip(s);
	}

	protected abstract void writeClip(Shape s);

	@Override
	public Shape getClip() {
		// the clip is saved lazily, only once something actually needs it
		pendingOperations.put(ActionType.saveClip, new Runnable() {
			@Override
			public void run() {
				transformAndClipStack.push(new ShapeWrapper(graphics.getClip()));
				writeType(ActionType.saveClip);
			}

		});

		return graphics.getClip();
	}

	@Override
	public void setClip(Shape clip) {
		// Clips are compared through ShapeWrapper; this is a no-op when the clip is unchanged,
		// otherwise it unwinds like setTransform, with transforms popped on the way writing
		// restoreTransform.
		ShapeWrapper wclip = new ShapeWrapper(clip);
		if (new ShapeWrapper(graphics.getClip()).equals(wclip)) {
			return;
		}
		graphics.setClip(clip);

		bbClip = null;

		// the stack also holds saved transforms, which are restored on the way
		while (true) {
			if (transformAndClipStack.isEmpty()) {
				throw new IllegalStateException(
						"Setting clip not previsously saved " + wclip);
			}
			Object top = transformAndClipStack.pop();

			if (top instanceof AffineTransform) {
				writeType(ActionType.restoreTransform);
				continue;
			}

			writeType(ActionType.restoreClip);
			if (new ShapeWrapper((Shape) top).equals(wclip)) {
				break;
			}
		}
	}

	/**
	 * The id is not used; only the restore action is written.
	 */
	protected void restoreClip(int id) {
		writeType(ActionType.restoreClip);
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		FilePrinterJobImpl.ImageInfo info = createImageInfo(img);
		writeTransformedImage(xform, info);
		return true;
	}

	public boolean drawImage(byte[] data, AffineTransform xform) {
		FilePrinterJobImpl.ImageInfo info = createImageInfo(data);
		writeTransformedImage(xform, info);
		return true;
	}

	protected abstract void writeTransformedImage(AffineTransform xform,
			FilePrinterJobImpl.ImageInfo info);

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		FilePrinterJobImpl.ImageInfo info = createImageInfo(img);

		// Bounds are added only for this integer-position variant, using the image's own width and
		// height.
		if (calculateBB) {
			updateBb(new org.jallerex.utils.geom.geom2d.Rectangle(x, y, img
					.getWidth(null), img.getHeight(null)).toAwt());
		}

		writeImage(x, y, info);
		return true;
	}

	protected abstract void writeImage(int x, int y, FilePrinterJobImpl.ImageInfo info);

	private FilePrinterJobImpl.ImageInfo createImageInfo(byte[] data) {
		// Example: with jobId "j" and imageCount[0] = 3, new bytes are named "j3" and the counter
		// becomes 4; bytes equal to a stored entry reuse that entry and consume no number.
		int key = Arrays.hashCode(data);
		ArrayList<FilePrinterJobImpl.ImageInfo> list = images.get(key);
		if (list != null) {
			for (FilePrinterJobImpl.ImageInfo imageInfo : list) {
				if (Arrays.equals(imageInfo.getData(), data)) {
					return imageInfo;
				}
			}
		}

		String imageName = String.valueOf(imageCount[0]++);
		if (jobId != null) {
			imageName = jobId + imageName;
		}

	
		FilePrinterJobImpl.ImageInfo info = new FilePrinterJobImpl.ImageInfo(data, imageName);
		scheduleImageWrite(data, info.getId());
		CollectionUtils.addToArrayListMap(images, key, info);
		return info;
	}

	private FilePrinterJobImpl.ImageInfo createImageInfo(final Image img) {
		try {

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Encoding to PNG first means deduplication compares encoded bytes rather than Image
			// objects; an encoding IOException is rethrown unchecked.
			ImageIO.write(BitmapUtils.toBufferedImage(img), "png", os);
			final byte[] data = os.toByteArray();

			int key = Arrays.hashCode(data);
			ArrayList<FilePrinterJobImpl.ImageInfo> list = images.get(key);
			if (list != null) {
				for (FilePrinterJobImpl.ImageInfo imageInfo : list) {
					if (Arrays.equals(imageInfo.getData(), data)) {
						return imageInfo;
					}
				}
			}

			String imageName = String.valueOf(imageCount[0]++);
			if (jobId != null) {
				imageName = jobId + imageName;
			}

			FilePrinterJobImpl.ImageInfo info = new FilePrinterJobImpl.ImageInfo(data, imageName, new Dimension(img
					.getWidth(null), img.getHeight(null)));
			scheduleImageWrite(data, info.getId());
			CollectionUtils.addToArrayListMap(images, key, info);
			return info;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void scheduleImageWrite(final byte[] data, String id) {
		// A second schedule under the same id replaces the earlier job.
		pendingWrites.put(id, new WriteFileJob() {
			@Override
			public void writeFile(OutputStream stream) {
				try {
					stream.write(data);
				} catch (IOException e) {
					throw new UnsupportedOperationException(e);
				}
			}
		});
	}

	/**
	 * Returns the live table, not a copy.
	 */
	public Map<String, WriteFileJob> getPendingWrites() {
		return pendingWrites;
	}

	@Override
	public abstract void dispose();

	protected HashSet<String> knownShapes = new HashSet<String>();
	protected double lastScale;

	public void fillShape(String name, Shape shape, double scaleX,
			double scaleY, Point location) {
		boolean isKnown = knownShapes.contains(name);

		// Only scaleY is tracked; lastScale starts at 0.0, so the first nonzero scale is always
		// written. The static helper only calls this when |scaleX| equals |scaleY|.
		if (lastScale != scaleY) {
			lastScale = scaleY;
			writeShapeScale();
		}

		writeFillShape(name, shape, scaleX, scaleY, location, isKnown);
	}

	protected abstract void writeFillShape(String name, Shape shape,
			double scaleX, double scaleY, Point location, boolean isKnown);

	protected abstract void writeShapeScale();

	public static void fillShape(Graphics2D graphics, String name, Shape shape,
			double scaleX, double scaleY, Point location) {

		if (graphics instanceof AbstractFileGraphics
				&& Math.abs(scaleX) == Math.abs(scaleY)) {
			((AbstractFileGraphics) graphics).fillShape(name, shape, scaleX,
					scaleY, location);
		} else {
			// Scale then translate: with scale 2 and location (10, 10), shape point (1, 2) lands
			// at (12, 14).
			AffineTransform t = new AffineTransform();
			t.translate(location.getX(), location.getY());
			t.scale(scaleX, scaleY);
			graphics.fill(t.createTransformedShape(shape));

		}

	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	protected void updateBb(Shape shape) {
		if (!calculateBB)
			return;
		AffineTransform thisTransform = getTransform();
		// bbTransform maps current user space to root space, rootInverse times current; it stays
		// null while the transform equals the root. It is cached until setTransform clears it.
		if (bbTransform == null && !thisTransform.equals(rootTransform)) {
			bbTransform = (AffineTransform) rootTransformInv.clone();
			bbTransform.concatenate(thisTransform);
		}

		if (bbClip == null) {
			// getClip also queues a deferred saveClip as a side effect.
			Shape clip = getClip();
			if ( clip != null) {
				
				if ( bbTransform != null) {
					clip = bbTransform.createTransformedShape(clip); // shape should be within clip only
				}
				
				bbClip = new Rectangle(clip.getBounds2D());
			}
		}

		if (bbTransform != null) {
			shape = bbTransform.createTransformedShape(shape);
		}

		
		Rectangle r = new Rectangle(shape.getBounds2D());
		if (bbClip != null) {
			// Shape bounds are cut to the clip bounds, then unioned into the running box.
			r = r.intersection(bbClip);
		}
		boundingBox = Rectangle.union(boundingBox, r);

	}

	public Rectangle getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public AbstractFileGraphics setCalculateBB(boolean calculateBB) {
		this.calculateBB = calculateBB;
		return this;
	}

	protected AffineTransform bbTransform;
	protected Rectangle bbClip;
	protected boolean calculateBB;
	private org.jallerex.utils.geom.geom2d.Rectangle boundingBox;
	protected AffineTransform rootTransform;
	protected AffineTransform rootTransformInv;

	protected void cancel(ActionType type) {
		// Drops a queued action without running it.
		pendingOperations.remove(type);
	}

	protected void flush(ActionType... types) {
		// Runs and removes only the queued actions whose type is listed, in queue order; others
		// stay pending.
		for (Iterator<Map.Entry<ActionType, Runnable>> it = pendingOperations
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ActionType, Runnable> e = it.next();
			if (ArrayUtils.contains(e.getKey(), types)) {
				e.getValue().run();
				it.remove();
			}
		}
	}

	protected void flushAll() {
		// Runs every queued action in queue order, then empties the queue.
		for (Runnable r : pendingOperations.values()) {
			r.run();
		}
		pendingOperations.clear();
	}

	protected abstract void writeType(ActionType type);

}
