/*
 * Supported paper sizes whose dimensions are read once from the papers.xml resource and kept in a
 * shared table. getPaper and the two PageFormat builders all take their size from that table, so a
 * constant with no matching entry in the file gets a null Size and getPaper fails.
 */
package org.jallerex.utils.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Hashtable;

import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public enum PaperSize {
	A4, Letter;

	private static Hashtable<PaperSize, Size> sizes;

	public Size getSize() {
		return getSizes().get(this);
	}

	/**
	 * Synchronized so concurrent first calls parse the resource only once; the handler skips the
	 * root element and reads name, width and height from each grandchild element, and a name that
	 * matches no constant makes valueOf throw.
	 */
	private synchronized static Hashtable<PaperSize, Size> getSizes() {
		if (sizes == null) {
			sizes = new Hashtable<PaperSize, Size>();
			RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream("papers.xml", PaperSize.class),
					new ElementHandlerAdapter() {
						@Override
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							return new ElementHandlerAdapter() {
								@Override
								public IElementHandler startChildElement(String tagName, Attributes attributes) {
									sizes.put(PaperSize.valueOf(attributes.getValue("name")), new Size(MathUtils.parseDimension(attributes.getValue("width")), MathUtils.parseDimension(attributes.getValue("height"))));
									return NOP;
								}
							};
						}
					});
		}
		return sizes;
	}

	public Paper getPaper() {
		Paper paper = new Paper();
		Size size = getSize();
		// Only the paper size is set; the imageable area keeps the Paper default.
		paper.setSize(size.getWidth(), size.getHeight());
		return paper;
	}

	public PageFormat getPortrait() {
		PageFormat format = new PageFormat();
		format.setPaper(getPaper());
		return format;
	}

	public PageFormat getLandscape() {
		PageFormat format = new PageFormat();
		format.setPaper(getPaper());
		format.setOrientation(PageFormat.LANDSCAPE);
		return format;
	}
}
