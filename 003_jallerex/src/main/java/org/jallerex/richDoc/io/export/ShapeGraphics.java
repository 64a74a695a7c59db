package org.jallerex.richDoc.io.export;

import java.awt.Color;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.printing.BinaryFileGraphics;

/**
 * Graphics2D for vector files, on the print file's graphics with its records going nowhere: the
 * state and the drawing primitives are the print file's, and everything drawn reaches fill(Shape)
 * as a shape in user space, text as its outline, or drawImage(Image, AffineTransform,
 * ImageObserver).
 */
public abstract class ShapeGraphics extends BinaryFileGraphics {

	protected ShapeGraphics() {
		super(OutputStream.nullOutputStream(), null, null, null, null);
		// Drawing starts in black on white, as on a printer's graphics.
		setColor(Color.BLACK);
		setBackground(Color.WHITE);
	}

	@Override
	public abstract void fill(Shape s);

	@Override
	public abstract boolean drawImage(Image img, AffineTransform xform, ImageObserver obs);

	@Override
	public void draw(Shape s) {
		fill(getStroke().createStrokedShape(s));
	}

	@Override
	public void drawString(String str, float x, float y) {
		drawGlyphVector(getFont().createGlyphVector(getFontRenderContext(), str), x, y);
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	/**
	 * An image handed over as its file's data.
	 */
	@Override
	public boolean drawImage(byte[] data, AffineTransform xform) {
		try {
			return drawImage(ImageIO.read(new ByteArrayInputStream(data)), xform, null);
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	@Override
	protected void writeFillShape(String name, Shape shape, double scaleX, double scaleY, Point location, boolean isKnown) {
		AffineTransform t = AffineTransform.getTranslateInstance(location.getX(), location.getY());
		t.scale(scaleX, scaleY);
		fill(t.createTransformedShape(shape));
	}

	/**
	 * The clip in the coordinates that the transform leads to, or null when nothing is clipped.
	 */
	protected Shape getDeviceClip() {
		Shape clip = graphics.getClip();
		return clip == null ? null : graphics.getTransform().createTransformedShape(clip);
	}
}
