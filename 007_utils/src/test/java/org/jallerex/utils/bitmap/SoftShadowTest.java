/*
 * Checks that SoftShadow.createGenericElement gives pixel-identical images for one shape at two
 * positions, so the shadow's image does not depend on where the shape lies.
 */
package org.jallerex.utils.bitmap;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Soft shadows that drawings paint under their shapes.
 */
public class SoftShadowTest {
	/**
	 * Reads every pixel in row order, so the images compare whole and a size difference also
	 * fails.
	 */
	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	public void genericShadowIsTheSameWhereverTheShapeLies() {
		SoftShadow shadow = new SoftShadow();
		BufferedImage atOrigin = shadow.createGenericElement(1, 2, new Ellipse2D.Double(0, 0, 12, 8), Color.BLACK);
		BufferedImage moved = shadow.createGenericElement(1, 2, new Ellipse2D.Double(30, 20, 12, 8), Color.BLACK);
		assertArrayEquals(pixels(atOrigin), pixels(moved));
	}
}
