/*
 * Prints each tree document into a ".prn.zip" recording beside it and optionally merges those
 * recordings into one collection PDF. processFile skips documents whose recording is at least as
 * new as the source unless force is set. It loads the document into an editor whose page header
 * names the file, then prints through a printer sized from the profile. postProcess builds the
 * collection by replaying each recorded page into a PdfWriter. addFilePage fills the per-file
 * first-page maps and globalPageIndex as pages go out, so the bookmark outline is written only
 * afterwards.
 */
package net.ralvazo.jdc.batch;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.tree.Disablable;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoPath;
import net.ralvazo.jdc.tree.RalvazoShortcut;

import org.jallerex.pdfWriter.FontMap;
import org.jallerex.pdfWriter.PDFGraphics2D;
import org.jallerex.pdfWriter.PDFOutline;
import org.jallerex.pdfWriter.PDFPage;
import org.jallerex.pdfWriter.PdfWriter;
import org.jallerex.richDoc.PrintTrailer;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.StyleTrailer;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.print.RichViewPrinter;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.concurrent.TimeMeasurer;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.printing.BinaryFilePlaybackParser;
import org.jallerex.utils.printing.FilePlaybackPageable;
import org.jallerex.utils.printing.PaperSize;
import org.jallerex.utils.printing.PlaybackAction;
import org.jallerex.utils.printing.PlaybackContext;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.text.Format;

public class PdfBatchProcessor extends BatchProcessorBase
{
	/**
	 * Running page offset across the collection PDF: after a 3-page file and a 2-page file it is
	 * 5, so the next file's first page gets index 5.
	 */
	private int globalPageIndex;

	public static JPanel createPanel()
	{return createPanel(s(PdfBatchProcessor.class, JComponent.getDefaultLocale(), "exportToPdf"), "", PdfBatchProcessor.class, ResourceManager.getIcon("icon48.png", PdfExporter.class));}

	/**
	 * Page header whose right text reads "submodel: NAME" for a .mod file (extension compared
	 * ignoring case) and "example: NAME" otherwise, with localized labels and the short name in
	 * upper case.
	 */
	public static class RalvazoTrailer extends StyleTrailer
	{
		private File file;

		public RalvazoTrailer(Style style, File file)
		{
			super(style);
			this.file = file;
		}

		@Override
		protected String getRightString(boolean odd, TrailerContext context)
		{
			if ("mod".compareToIgnoreCase(PathUtils.getExtension(file)) == 0)
				return MyLocalizable.s(PdfBatchProcessor.class, JComponent.getDefaultLocale(), "submodel") + ": " + PathUtils.getShortName(file.getName(), false).toUpperCase();
			return MyLocalizable.s(PdfBatchProcessor.class, JComponent.getDefaultLocale(), "example") + ": " + PathUtils.getShortName(file.getName(), false).toUpperCase();
		}

		@Override
		protected void drawDecoration(Graphics2D graphics, double width, Point location, String decoration)
		{drawLineDecoration(graphics, width, location);}
	}

	/**
	 * Prints with the editor's PDF styles and takes paper size and margins from the batch profile.
	 */
	public static class RalvazoRichViewPrinter extends RichViewPrinter
	{
		private Profile profile;

		public RalvazoRichViewPrinter(JdcEditor edit, Profile profile)
		{
			super(edit, edit.getStyles(RichView.StyleCategory.PDF), false);
			this.profile = profile;
		}

		@Override
		protected PageFormat getPageFormat()
		{
			PageFormat format = new PageFormat();
			Paper paper = ((PaperSize)profile.getValue("paperSize")).getPaper();
			// Margins missing from the profile default to 0, giving an imageable area equal to the
			// whole paper.
			Insets margins = new Insets(
				profile.getValue("marginLeft", 0f),
				profile.getValue("marginTop", 0f),
				profile.getValue("marginRight", 0f),
				profile.getValue("marginBottom", 0f));
			// The imageable area starts at the left and top margins and shrinks the paper by the
			// margins' combined width and height.
			paper.setImageableArea(margins.getLeft(), margins.getTop(), paper.getWidth() - margins.getWidth(), paper.getHeight() - margins.getHeight());
			format.setPaper(paper);
			return format;
		}
	}

	@Override
	public void processFile(File file) throws IOException
	{
		checkInterrupt();
		info(s("processingX"), file.getName());

		File destFile = new File(file + ".prn.zip");
		// A missing recording has lastModified 0, so it never counts as up to date.
		if (!force && destFile.lastModified() >= file.lastModified())
		{
			fine(s("upToDateSkipping"));
			return;
		}

		fine(s("loadingDocument"));
		// The old recording is removed before loading, so a failure below leaves no stale output
		// that would pass the date check.
		destFile.delete();
		// Overrides the page header so every printed page names this file.
		JdcEditor edit = new JdcEditor()
		{
			public PrintTrailer getPrintPageHeader(StyleCategory category)
			{return new RalvazoTrailer(getStyles(category).get("header"), file);}
		};
		loadDocument(file, edit);

		processDocument(destFile, edit);
	}

	public void processDocument(File destFile, JdcEditor edit) throws IOException
	{
		fine(s("printing"));
		try
		{
			new RalvazoRichViewPrinter(edit, profile).printToFile(destFile);
		}
		catch (Throwable e)
		{
			// A failed print deletes the partial recording; IOExceptions pass through unchanged
			// and any other throwable is wrapped.
			destFile.delete();
			if (e instanceof IOException)
				throw (IOException)e;
			throw Exceptions.wrap(e);
		}
	}

	@Override
	protected void postProcess(Profile profile) throws IOException
	{
		// The collection path is read through getExpandedValue and cast to File.
		if (profile.getValue("createCollectionPdf", false))
			createCollectionPdf((File)profile.getExpandedValue("collectionPdfPath"));
	}

	public void createCollectionPdf(File file) throws IOException
	{
		FileOutputStream stream = null;
		checkInterrupt();
		info(s("creatingCollectionPdf"));
		try
		{
			stream = new FileOutputStream(file);
			PageFormat format = new PageFormat();
			// A4 is only the writer's default; every page is created at the size stored in its
			// recording.
			format.setPaper(PaperSize.A4.getPaper());
			PdfWriter doc = new PdfWriter(stream, "DYN", format, new FontMap());
			doc.outputHeader();
			// Pages must be added first, since writeToc reads the first-page references and
			// formats recorded by addFilePage.
			addFilesToPdfCollection(doc);
			// A single chosen node yields one outline subtree; otherwise each child of the root
			// becomes a top-level entry.
			if (selection != null && selection != RalvazoPath.ALL)
				writeToc(doc, doc.getOutlineRoot(), selection, 0);
			else if (rootNode != null)
				for (RalvazoNode n: rootNode.getChildren())
					writeToc(doc, doc.getOutlineRoot(), n, 0);
			doc.outputTrailer();
			doc.close();
		}
		finally
		{
			if (stream != null)
				stream.close();
		}
	}

	protected void addFilesToPdfCollection(PdfWriter doc) throws IOException
	{
		// The order of allFiles fixes the page order of the collection.
		for (RalvazoFile f: allFiles)
			addFile(doc, f.getFile(), new File(f.getFile() + ".prn.zip"));
	}

	private void writeToc(PdfWriter doc, PDFOutline parent, RalvazoNode toc, int level) throws IOException
	{
		toc = RalvazoShortcut.resolve(toc);
		// Disabled nodes are left out of the outline together with their children.
		if (((Disablable)toc).isDisabled())
			return;
		PDFOutline outlineNode;
		// A node without a file, or whose recording was never added, gets no destination and a
		// height of 0; the last argument is true only for top-level entries.
		PageFormat pageFormat = toc.getFile() != null ? fileFormat.get(toc.getFile()) : null;
		outlineNode = doc.createOutline(parent, getTitle(toc), toc.getFile() != null ? fileFirstPage.get(toc.getFile()) : null, pageFormat != null ? (float)pageFormat.getHeight() : 0, level < 1);
		for (RalvazoNode child: toc.getChildren())
			writeToc(doc, outlineNode, child, level + 1);
	}

	/**
	 * Filled from the first page of each file in addFilePage and keyed by source file for
	 * writeToc.
	 */
	private Hashtable<File, PageFormat> fileFormat = new Hashtable<File, PageFormat>();
	private Hashtable<File, String> fileFirstPage = new Hashtable<File, String>();

	/**
	 * Add a document to an existing PdfWriter.
	 *
	 * @param doc The document to add to.
	 * @param prnFile The file to add.
	 * @throws IOException Passed on from underlying streams.
	 */
	public void addFile(PdfWriter doc, File ralvazoFile, File prnFile) throws IOException
	{
		TimeMeasurer tm = new TimeMeasurer();
		// A missing recording is skipped without advancing globalPageIndex.
		if (!prnFile.isFile())
			return;
		fine(s("addingXOfSizeY"), ralvazoFile.getName(), Format.formatBytes(ralvazoFile.length()));
		int pageCount = FilePlaybackPageable.countPages(prnFile);

		for (int i = 0; i < pageCount; i++)
			addFilePage(doc, ralvazoFile, prnFile, i);
		globalPageIndex += pageCount;
		finest(s("documentPrintedInXS"), Format.formatMillis(tm.relativeTimeMs()));
	}

	private void addFilePage(PdfWriter doc, File f, File prnFile, int pageIndex) throws IOException
	{
		TimeMeasurer tm = new TimeMeasurer();
		BinaryFilePlaybackParser parser = new BinaryFilePlaybackParser(prnFile, pageIndex);
		// Size is rounded from the recorded format; the index is offset globally, so page i=2 of a
		// file after 5 earlier pages becomes page 7.
		PDFPage page = doc.createPage(MathUtils.round(parser.getFormat().getWidth()), MathUtils.round(parser.getFormat().getHeight()), pageIndex + globalPageIndex);
		if (pageIndex == 0)
		{
			fileFormat.put(f, parser.getFormat());
			fileFirstPage.put(f, page.referencePDF());
		}
		PDFGraphics2D g = doc.createGraphics(pageIndex + globalPageIndex);
		PlaybackContext context = new PlaybackContext(g);
		// Replaying the recorded drawing actions onto the PDF graphics reproduces the printed
		// page.
		for (PlaybackAction a: parser.getActionQueue())
			a.apply(context);
		doc.flushPage(g, page);
		// Each page is written out as soon as it is drawn.
		doc.output();
		finest(s("pagePrintedInXS"), Format.formatMillis(tm.relativeTimeMs()));
	}

	/**
	 * Walks up the parent chain recursively; an element is not its own ancestor, and reaching a
	 * null parent gives false.
	 */
	public static boolean isAncestorOf(IViewElement ancestor, IViewElement child)
	{
		IViewElement parent = child.getParent();
		if (parent == null) return false;
		if (parent == ancestor) return true;
		return isAncestorOf(ancestor, parent);
	}
}
