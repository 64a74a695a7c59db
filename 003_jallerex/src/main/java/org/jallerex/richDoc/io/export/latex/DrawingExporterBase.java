package org.jallerex.richDoc.io.export.latex;

import java.io.IOException;

import org.jallerex.richDoc.drawing.view.DrawingView;

/**
 * Writes one measured drawing to a file format. A drawing larger than the maximum size is scaled
 * down; without a maximum it keeps its size.
 */
public abstract class DrawingExporterBase {

    protected DrawingView drawing;
    protected double maxWidth = Double.MAX_VALUE;
    protected double maxHeight = Double.MAX_VALUE;

    public DrawingExporterBase(DrawingView drawing) {
        this.drawing = drawing;
    }

    public abstract void export() throws IOException;

    public void setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(double maxHeight) {
        this.maxHeight = maxHeight;
    }
}
