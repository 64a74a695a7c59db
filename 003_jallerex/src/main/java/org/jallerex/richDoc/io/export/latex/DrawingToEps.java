/*
 * Writes a drawing view as EPS to a PrintWriter: the drawing is measured, placed at the origin,
 * shrunk to fit the maximum size if needed, and then drawn through EpsGraphics after the header
 * has been printed.
 */
package org.jallerex.richDoc.io.export.latex;

import java.io.PrintWriter;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public class DrawingToEps extends DrawingExporterBase {

    private PrintWriter epsWriter;

    public DrawingToEps(PrintWriter epsWriter, DrawingView drawing) {
        super(drawing);
        this.epsWriter = epsWriter;
    }

    @Override
    public void export() {
        final EpsGraphics g = new EpsGraphics(epsWriter);
        final RichView view = new RichView();
        final DrawContext context = new DrawContext(g, null, view, null, null, false, true);
        drawing.measure(context);
        drawing.setLocation(new Point(0, 0));
        Rectangle bBox = drawing.getBounds();
        // The smaller ratio keeps the aspect ratio, and it is applied only when a side exceeds its
        // limit, so small drawings are never enlarged; a 400x100 drawing with limits 200x300 gives
        // min(0.5, 3) = 0.5.
        final double scale = Math.min(
            maxWidth / drawing.getSize().getWidth(),
            maxHeight / drawing.getSize().getHeight()
        );
        if (drawing.getSize().getWidth() > maxWidth || drawing.getSize().getHeight() > maxHeight) {
            g.setScale(scale);
            bBox = bBox.scale(scale);
        }
        g.setBoundingBox(bBox);
        g.printHeader();
        try {
            drawing.draw(Point.ZERO, context);
        } catch (UnsupportedOperationException e) {
            // Flushes what was written so far and disposes the graphics before the exception
            // propagates.
            epsWriter.flush();
            g.dispose();
            throw e;
        }
        g.dispose();
    }
}
