/*
 * Lays several pages of an inner Pageable out as a grid on each output sheet, which is useful for
 * booklets or thumbnail printing. The layout Dimension gives the columns (width) and rows
 * (height), so each sheet holds width*height inner pages. getPrintable returns a Printable for one
 * sheet, and printPage sizes the grid cells, scales and centres the grid, and prints each inner
 * page into its cell. It then draws thin separator lines in the gaps between cells. Every sheet
 * uses the single PageFormat given to the constructor.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ArrayUtils;

public class CompoundPageable implements Pageable {
	private Size innerMargins;
	private Pageable innerBook;
	private PageFormat format;
	private Dimension layout;
	/**
	 * Extra space reserved in the sheet's height. It is placed above the grid on even sheet
	 * indices and left below it on odd ones.
	 */
	private double bindingMargin;

	public CompoundPageable(Dimension layout, Size innerMargins, double bindingMargin, Pageable innerBook, PageFormat format) {
		this.layout = layout;
		this.innerMargins = innerMargins;
		this.innerBook = innerBook;
		this.format = format;
		this.bindingMargin = bindingMargin;
	}

	public int pagesOnSheet() {
		return layout.width*layout.height;
	}
	
	@Override
	public int getNumberOfPages() {
		// Rounds up, so 5 inner pages at 2x2 give (5+3)/4 = 2 sheets.
		return (innerBook.getNumberOfPages()+pagesOnSheet()-1)/pagesOnSheet();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// Returns the same format for every index without a range check.
		return format;
	}

	@Override
	public Printable getPrintable(final int outerIndex) throws IndexOutOfBoundsException {
		return new Printable() {
			@Override
			public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
				// Uses the captured sheet index and ignores the pageIndex the print system passes
				// in.
				if(outerIndex >= getNumberOfPages())
					return NO_SUCH_PAGE;
				printPage(graphics, pageFormat, outerIndex);
				return PAGE_EXISTS;
			}
		};
	}

	private void printPage(Graphics graphics, PageFormat pageFormat, int pageIndex) throws IndexOutOfBoundsException, PrinterException {
		Graphics2D g2 = (Graphics2D) graphics;
		
		double[] colWidths = new double[layout.width];
		double[] rowHeights = new double[layout.height];
		
		for (int y=0; y<layout.height; y++) {
			for (int x=0; x<layout.width; x++) {
				int innerIndex = pageIndex*pagesOnSheet() + y*layout.width + x;
				// Cells past the last inner page take their size from the last page, so a partly
				// filled sheet keeps a grid shaped like the full ones.
				if(innerIndex >= innerBook.getNumberOfPages()) innerIndex = innerBook.getNumberOfPages()-1;
				PageFormat innerFormat = innerBook.getPageFormat(innerIndex);
				colWidths[x] = Math.max(colWidths[x], innerFormat.getImageableWidth());
				rowHeights[y] = Math.max(rowHeights[y], innerFormat.getImageableHeight());
			}
		}
		double colsWidth = ArrayUtils.sum(colWidths);
		double rowsHeight = ArrayUtils.sum(rowHeights);
		
		// Fits the grid plus the gaps between cells into the imageable area. Example: width 500,
		// two columns of 300 and a gap of 20 give (500-20)/600 = 0.8. The smaller of the two
		// scales is used so proportions are kept.
		double xScale = (pageFormat.getImageableWidth()-(colWidths.length-1)*innerMargins.getWidth())/colsWidth;
		double yScale = (pageFormat.getImageableHeight()-(rowHeights.length-1)*innerMargins.getHeight()-bindingMargin)/rowsHeight;
		double scale = Math.min(xScale, yScale);
		// Centres the scaled grid within the space that is left over.
		Vector offset = new Vector(
				(pageFormat.getImageableWidth()-(colWidths.length-1)*innerMargins.getWidth()-colsWidth*scale)/2, 
				(pageFormat.getImageableHeight()-(rowHeights.length-1)*innerMargins.getHeight()-bindingMargin-rowsHeight*scale)/2);
		
		// The translation uses the stored format's imageable origin, while the scale used the
		// pageFormat argument's size.
		g2.translate(format.getImageableX() + offset.getDx(), format.getImageableY() + offset.getDy() + ((pageIndex&1)==0 ? bindingMargin : 0));
		// Saved so each cell and the separator lines start from the sheet origin instead of adding
		// up translations.
		AffineTransform transform = g2.getTransform();

		for (int y=0; y<layout.height; y++) {
			for (int x=0; x<layout.width; x++) {
				int innerIndex = pageIndex*pagesOnSheet() + y*layout.width + x;
				if(innerIndex >= innerBook.getNumberOfPages())
					continue;
				g2.setTransform(transform);

				PageFormat innerFormat = innerBook.getPageFormat(innerIndex);
				g2.scale(scale, scale);
				g2.translate(-innerFormat.getImageableX(), -innerFormat.getImageableY());
				// Adds the widths of the earlier columns in inner units. The gap is divided by
				// scale so that, after scaling, it equals innerMargins in sheet points.
				g2.translate(
						ArrayUtils.sum(colWidths, x) + x*innerMargins.getWidth()/scale,
						ArrayUtils.sum(rowHeights, y) + y*innerMargins.getHeight()/scale
					);
				// Passes the shared Graphics, which now carries this cell's transform.
				innerBook.getPrintable(innerIndex).print(graphics, innerFormat, innerIndex);
			}
		}
		
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(0.33333333f));
		g2.setTransform(transform);
		
		for (int x=1; x<colWidths.length; x++) {
			// Puts each vertical line in the middle of the gap left of column x, in sheet units.
			// Each line spans the full scaled grid height, and the horizontal lines below work the
			// same way across the width.
			double xx = ArrayUtils.sum(colWidths, x)*scale + (x-0.5)*innerMargins.getWidth();
			g2.draw(new Line(
					new Point(xx, 0), 
					new Point(xx, (rowHeights.length-1)*innerMargins.getHeight()+rowsHeight*scale)).toAwt());
		}
		for (int y=1; y<rowHeights.length; y++) {
			double yy = ArrayUtils.sum(rowHeights, y)*scale + (y-0.5)*innerMargins.getHeight();
			g2.draw(new Line(
					new Point(0, yy), 
					new Point((colWidths.length-1)*innerMargins.getWidth()+colsWidth*scale, yy)).toAwt());
		}
	}
	
}
