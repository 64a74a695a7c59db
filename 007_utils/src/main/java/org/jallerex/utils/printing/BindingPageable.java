/*
 * Delegates page count and page formats to a wrapped Pageable. Its Printable shrinks the drawing
 * slightly before letting the wrapped page paint.
 */
package org.jallerex.utils.printing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class BindingPageable implements Pageable{
    private Pageable inner;

    public BindingPageable(Pageable pageable) {
        this.inner=pageable;
    }

    @Override
    public int getNumberOfPages() {
return inner.getNumberOfPages();
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        return inner.getPageFormat(pageIndex);
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        final Printable innerPrintable = inner.getPrintable(pageIndex);
        return new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Example: with the left margin (imageableX) at 72 units, the scale is 71.5 / 72 ≈
                // 0.993. At 0.5 or less the scale stays 1.0. Scaling is about the origin and is
                // not undone afterwards.
                double gap = 0.5;
				double scale = pageFormat.getImageableX() > gap
						? (pageFormat.getImageableX()-gap)/pageFormat.getImageableX() : 1.0;
                Graphics2D g2 = (Graphics2D)graphics;
                g2.scale(scale,scale);
                
                return innerPrintable.print(graphics,pageFormat,pageIndex);
            }
        };

    }
}
