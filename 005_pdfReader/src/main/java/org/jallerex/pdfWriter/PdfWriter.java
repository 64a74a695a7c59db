package org.jallerex.pdfWriter;

import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Builds a PDF document of pages, each drawn through a PDFGraphics2D, with links and outline
 * entries, and writes it to the stream with outputTrailer. Pages are known by their index.
 */
public class PdfWriter {

	private PDDocument document = new PDDocument();
	private OutputStream stream;
	private String producer;
	private PageFormat format;
	private FontMap fontMap;
	private Hashtable<Integer, PDFPage> pages = new Hashtable<Integer, PDFPage>();
	private Hashtable<String, PDFPage> references = new Hashtable<String, PDFPage>();
	private PDFOutline outlineRoot;

	/**
	 * Pages that getPage creates take the given format.
	 */
	public PdfWriter(OutputStream stream, String producer, PageFormat format, FontMap fontMap) {
		this(stream, producer, fontMap);
		this.format = format;
	}

	public PdfWriter(OutputStream stream, String producer, FontMap fontMap) {
		this.stream = stream;
		this.producer = producer;
		this.fontMap = fontMap;
	}

	public void outputHeader() {
		document.getDocumentInformation().setProducer(producer);
		document.getDocumentInformation().setCreationDate(Calendar.getInstance());
	}

	/**
	 * Nothing is written before outputTrailer: PDFBox writes the whole file at once.
	 */
	public void output() {
	}

	/**
	 * Writes the file without object streams, with a plain cross-reference table.
	 */
	public void outputTrailer() throws IOException {
		document.save(stream, CompressParameters.NO_COMPRESSION);
	}

	public void close() throws IOException {
		document.close();
	}

	/**
	 * Pages enter the document in the order they are created.
	 */
	public PDFPage createPage(int width, int height, int index) {
		PDFPage page = new PDFPage(new PDRectangle(width, height), "page" + index);
		pages.put(index, page);
		references.put(page.referencePDF(), page);
		document.addPage(page);
		return page;
	}

	/**
	 * A missing page is created in the writer's format; without one, null is returned.
	 */
	public PDFPage getPage(int index) {
		PDFPage page = pages.get(index);
		if (page == null && format != null) {
			page = createPage((int) Math.round(format.getWidth()), (int) Math.round(format.getHeight()), index);
		}
		return page;
	}

	public PDFGraphics2D createGraphics(int index) throws IOException {
		PDRectangle box = getPage(index).getMediaBox();
		return new PDFGraphics2D(document, box.getWidth(), box.getHeight(), fontMap);
	}

	/**
	 * The page takes the size of the given format.
	 */
	public PDFGraphics2D createGraphics(int index, PageFormat format) throws IOException {
		getPage(index).setMediaBox(new PDRectangle((float) format.getWidth(), (float) format.getHeight()));
		return createGraphics(index);
	}

	/**
	 * Puts what was drawn, and the links, on the page.
	 */
	public void flushPage(PDFGraphics2D g, PDFPage page) throws IOException {
		g.dispose();
		PDPageContentStream content = new PDPageContentStream(document, page);
		try {
			content.drawForm(g.getXFormObject());
		} finally {
			content.close();
		}
		page.setAnnotations(g.links);
	}

	/**
	 * A PDFGoTo gets its destination here, so it must name a page of this writer.
	 */
	public void registerObject(PDAction action) {
		if (action instanceof PDFGoTo) {
			PDFGoTo goTo = (PDFGoTo) action;
			goTo.setDestination(destination(goTo.page, goTo.yPosition));
		}
	}

	public PDFOutline getOutlineRoot() {
		if (outlineRoot == null) {
			PDDocumentOutline outline = new PDDocumentOutline();
			document.getDocumentCatalog().setDocumentOutline(outline);
			outlineRoot = new PDFOutline(outline);
		}
		return outlineRoot;
	}

	/**
	 * An entry without a page has no destination. An open entry shows its children.
	 */
	public PDFOutline createOutline(PDFOutline parent, String title, String page, float yPosition, boolean open) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		if (page != null) {
			item.setDestination(destination(page, yPosition));
		}
		if (open) {
			item.openNode();
		}
		parent.node.addLast(item);
		return new PDFOutline(item);
	}

	private PDPageXYZDestination destination(String page, float yPosition) {
		PDPageXYZDestination destination = new PDPageXYZDestination();
		destination.setPage(references.get(page));
		destination.setTop(Math.round(yPosition));
		return destination;
	}
}
