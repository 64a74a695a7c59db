/*
 * Writes an inline bitmap as an EPS image at its pixel size. The image is copied through
 * BitmapUtils.rgbCopy with white, the bounding box is set to the image's width and height, the
 * header is printed, and the image is drawn at the origin with no scaling.
 */
package org.jallerex.richDoc.io.export.latex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;

import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class InlineBitmapToEps {

    private PrintWriter epsWriter;
    private InlineBitmap bitmap;

    public InlineBitmapToEps(PrintWriter epsWriter, InlineBitmap bitmap) {
        this.epsWriter = epsWriter;
        this.bitmap = bitmap;
    }

    public void export() {
        final EpsGraphics g = new EpsGraphics(epsWriter);
        BufferedImage image = bitmap.getImage().getImage();
        image = BitmapUtils.rgbCopy(image, Color.WHITE);
        final Size size = new Size(image.getWidth(), image.getHeight());
        Rectangle bBox = new Rectangle(Point.ZERO, size);
        g.setBoundingBox(bBox);
        g.printHeader();
        try {
            g.drawImage(image, 0, 0, null);
        } catch (UnsupportedOperationException e) {
            // Flushes what was written and disposes the graphics before the exception propagates.
            epsWriter.flush();
            g.dispose();
            throw e;
        }
        g.dispose();
    }
}
