/*
 * Plays back a recorded print file page by page into a PDF written to the profile's output path.
 * build opens the stream and writer through setupDocument, renders each page with its internal and
 * URI links, then finishDocument writes bookmarks and the trailer. Page objects for every page in
 * the page map are created before any drawing, so a link can point to a page that is not yet
 * rendered. print fills pageIds and pageFormats, and writeToc later reads them, so a bookmark is
 * written only for pages that were printed. If any step fails, build closes the stream and
 * rethrows.
 */
package org.jallerex.richDoc.io.export.pdf;

import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.jallerex.pdfWriter.FontMap;
import org.jallerex.pdfWriter.PDFGoTo;
import org.jallerex.pdfWriter.PDFGraphics2D;
import org.jallerex.pdfWriter.PDFOutline;
import org.jallerex.pdfWriter.PDFPage;
import org.jallerex.pdfWriter.PDFUri;
import org.jallerex.pdfWriter.PdfWriter;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.printing.FilePlaybackPageable;

public class PdfFileBuilder {

    private PdfExporterProfile profile;
    private OutputStream stream;
    private PdfWriter writer;
    private ElementPageMap map;
    /**
     * Font map shared with the writer for the whole document.
     */
    private FontMap fontMap = new FontMap();
    private FilePlaybackPageable pageable;
    private SectionProxy toc;
    private int pageCount;
    private IProfileLogger logger;

    public PdfFileBuilder(PdfExporterProfile profile, File file, SectionProxy toc, IProfileLogger logger) {
        this.profile = profile;
        pageable = new FilePlaybackPageable(file);
        map = pageable.getPageMap();
        this.toc = toc;
        this.logger = logger;
    }

    /**
     * The first page's format sets up the document; setupDocument runs outside the try because the
     * stream does not exist until it succeeds.
     */
    public void build() throws IOException {
        setupDocument(pageable.getPageFormat(0));
        try {
            pageCount = pageable.getNumberOfPages();
            for (int i = 0; i < pageCount; i++) {
                print(i, pageable.getPrintable(i), pageable.getPageFormat(i));
            }
            finishDocument();
        } catch (Throwable e) {
            // Closes the output file so the handle is released; the partial PDF stays on disk.
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private Hashtable<Integer, String> pageIds = new Hashtable<Integer, String>();
    private Hashtable<Integer, PageFormat> pageFormats = new Hashtable<Integer, PageFormat>();
    private PageFormat format;

    /**
     * Draws one recorded page into PDF graphics, records its page reference and format for
     * bookmarks, adds link annotations from the page map, then flushes the page. Any failure is
     * rethrown through Exceptions.wrap.
     */
    public void print(int i, Printable page, PageFormat format) throws IOException {
        try {
            logger.info("Flushing PDF: page " + (i + 1) + " of " + pageCount);
            PDFGraphics2D g = writer.createGraphics(i, pageable.getPageFormat(i));
            PDFPage ppage = getPage(i);
            page.print(g, pageable.getPageFormat(i), i);

            pageIds.put(i, ppage.referencePDF());
            pageFormats.put(i, format);

            for (ElementPageMap.LinkSource s : map.getLinkSources(i)) {
                Rectangle r = s.getRect();
                r = new Rectangle(new Point(r.getLeft(), r.getTop()), r.getSize());
                createLink(g, format, r, map.getLinkTarget(s.getId()));
            }
            for (ElementPageMap.UriLinkSource s : map.getUriSources(i)) {
                Rectangle r = s.getRect();
                r = new Rectangle(new Point(r.getLeft(), r.getTop()), r.getSize());
                createUriLink(g, format, r, s.getUri());
            }

            writer.flushPage(g, ppage);
        } catch (Throwable e) {
            throw Exceptions.wrap(e);
        }
        writer.output();
    }

    private void createLink(PDFGraphics2D g, PageFormat format, Rectangle r, ElementPageMap.LinkTarget linkTarget) {
        // A link whose target is unknown, or whose target page has no PDF page, is dropped without
        // error.
        if (linkTarget == null) {
            return;
        }
        PDFPage page = getPage(linkTarget.getPageNo());
        if (page == null) {
            return;
        }

        PDFGoTo gt = new PDFGoTo(page.referencePDF());
        // PDF y runs upward from the page bottom, so the target y is flipped. For example, page
        // height 842 and target y 100 give 742.
        gt.setYPosition((float) (pageable.getPageFormat(linkTarget.getPageNo()).getHeight() - linkTarget.getY()));
        writer.registerObject(gt);
        g.addLink(r.toAwt(), new AffineTransform(), gt);
    }

    private void createUriLink(PDFGraphics2D g, PageFormat format, Rectangle r, String uri) {
        PDFUri gt = new PDFUri(uri);
        writer.registerObject(gt);
        g.addLink(r.toAwt(), new AffineTransform(), gt);
    }

    private PDFPage getPage(int pageNo) {
        return writer.getPage(pageNo);
    }

    public void finishDocument() throws IOException {
        // Bookmarks default to on and need a section tree.
        if (profile.getValue("bookmarks", Boolean.valueOf(true)).booleanValue() && toc != null) {
            writeToc(writer.getOutlineRoot(), toc, 0);
        }
        writer.outputTrailer();
        stream.close();
    }

    /**
     * Adds an outline node for a section and recurses into children shown in the table of
     * contents. A section with no link target, or whose page was never printed, is skipped along
     * with its whole subtree. The last argument to createOutline is true only for the level-0
     * call.
     */
    private void writeToc(PDFOutline parent, SectionProxy toc, int level) {
        ElementPageMap.LinkTarget linkTarget = map.getLinkTarget(toc.getID());
        if (linkTarget != null) {
            PageFormat pageFormat = pageFormats.get(linkTarget.getPageNo());
            if (pageFormat != null) {
                PDFOutline outlineNode = writer.createOutline(parent, toc.getTitlePlain(), pageIds.get(linkTarget.getPageNo()), (float) (pageFormat.getHeight() - linkTarget.getY()), level < 1);
                for (SectionProxy child : toc) {
                    if (child.isShownInToc()) {
                        writeToc(outlineNode, child, level + 1);
                    }
                }
            }
        }
    }

    private void setupDocument(PageFormat format) throws IOException {
        // Only the first call opens the stream and writer; later calls return at once.
        if (this.format != null) {
            return;
        }
        this.format = format;

        stream = new BufferedOutputStream(new FileOutputStream(profile.getOutputPath()));
        writer = new PdfWriter(stream, "RichDoc Framework", format, fontMap);

        // Creates a page object for every mapped page before the header, so forward links resolve.
        for (int i = 0; i < map.getPageCount(); i++) {
            getPage(i);
        }
        writer.outputHeader();
    }
}
