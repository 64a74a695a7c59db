/*
 * Renders a drawing view into a single-page PDF file. Layout is measured with an ordinary Java2D
 * graphics. The page size comes from the drawing's bounds grown by the margin and, if the drawing
 * is too large, scaled down. The drawing is then drawn a second time through PDFGraphics2D onto
 * that page, offset by the margin and using the same scale.
 */
package org.jallerex.richDoc.io.export.latex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jallerex.pdfWriter.FontMap;
import org.jallerex.pdfWriter.PDFGraphics2D;
import org.jallerex.pdfWriter.PDFPage;
import org.jallerex.pdfWriter.PdfWriter;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;

public class DrawingToPdf extends DrawingExporterBase {

    private File file;
    private float padRight;

    public DrawingToPdf(File file, DrawingView drawing) {
        super(drawing);
        this.file = file;
    }

    /**
     * Margin in drawing units, default 1.0; setMargin returns this so the call can be chained
     * after the constructor.
     */
    private double margin = 1.0;

    public DrawingToPdf setMargin(double margin) {
        this.margin = margin;
        return this;
    }

    @Override
    public void export() throws IOException {
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            final PdfWriter writer = new PdfWriter(stream, "RichDoc Frameword", new FontMap());
            writer.outputHeader();

            final RichView view = new RichView();
            final Graphics2D dg = MySwingUtils.createCompatibleGraphics();
            dg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            DrawContext context = new DrawContext(dg, null, view, null, null, false, true);
            drawing.measure(context);
            drawing.setLocation(new Point(0, 0));
            // Bounds are inflated by 2 * margin on each axis to leave room around the drawing; the
            // later translate by margin shifts the drawing into that room.
            Rectangle bBox = drawing.getBounds().inflate(2 * margin, 2 * margin);
            final double scale = Math.min((maxWidth) / drawing.getSize().getWidth(), (maxHeight) / drawing.getSize().getHeight());
            // Scaling happens only when a side exceeds its limit: 400x100 with limits 200x300
            // gives scale 0.5 and halves the page, while a drawing within both limits keeps its
            // own size.
            final boolean needScale = drawing.getSize().getWidth() > maxWidth || drawing.getSize().getHeight() > maxHeight;

            if (needScale) {
                bBox = bBox.scale(scale);
            }

            final PDFPage page = writer.createPage(MathUtils.ceil(bBox.getWidth()), MathUtils.ceil(bBox.getHeight()), 0);
            PDFGraphics2D g = writer.createGraphics(0);
            // The translate comes before the scale, so the margin offset itself is not scaled.
            g.translate(margin, margin);
            if (needScale) {
                g.scale(scale, scale);
            }
            // A second context is needed because drawing must go to the PDF graphics, not to the
            // measuring one.
            context = new DrawContext(g, null, view, null, null, false, true);
            drawing.draw(Point.ZERO, context);
            writer.flushPage(g, page);
            writer.outputTrailer();
            writer.close();
        } finally {

            // Closing in finally also releases the file when any step above throws.
            if (stream != null) {
                stream.close();
            }
        }
    }

    @Override
    public void setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public void setMaxHeight(double maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setPadRight(float padRight) {
        this.padRight = padRight;
    }

}
