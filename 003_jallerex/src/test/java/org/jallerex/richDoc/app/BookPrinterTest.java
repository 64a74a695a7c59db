package org.jallerex.richDoc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.printing.FilePlaybackPageable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookPrinterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * File > Print writes the print file that the print dialog and the preview play back. The root
	 * is printed again once the chapters' pages are known, and the chapters, which are not, keep
	 * the targets that its table of contents and index point at.
	 */
	@Test
	public void printFileHoldsEveryPageAndChapterTargets() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE);
		BookManager manager = new BookManager(new RichView(), null, book, Locale.ENGLISH);
		Concurrents.join(manager.printToFile(RichView.StyleCategory.PRINT));
		manager.close();

		File printFile = BookPrinter.getPrintFileName(book);
		assertEquals(3, new FilePlaybackPageable(printFile).getNumberOfPages());
		ZipInputStreamFactory factory = new ZipInputStreamFactory(printFile);
		ElementPageMap map = ElementPageMap.load(factory);
		factory.close();
		for (SectionProxy chapter : SectionProxy.load(book).getChildren())
			assertNotNull(chapter.getTitle(), map.getLinkTarget(chapter.getID()));
	}

	/**
	 * A link to the second item of a numbered list, made through the id index as Insert > Hyperlink
	 * makes it, still has its target and its source in the print file once the book is saved and
	 * reopened, when the link then points at the item itself.
	 */
	@Test
	public void linkToListItemKeepsItsTargetAfterReopen() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "steps", "\\documentclass{book}\n\\begin{document}\n"
				+ "\\chapter{Steps}\n\\begin{enumerate}\n\\item one\n\\item two\n\\end{enumerate}\nSee\n"
				+ "\\chapter{Other}\nSee\n\\end{document}\n");
		RichView view = new RichView();
		BookManager manager = new BookManager(view, null, book, Locale.ENGLISH);
		List<SectionProxy> chapters = manager.getToc().getChildren();
		manager.setActiveDocument(chapters.get(0).getID());
		// Leaving the chapter saves it and its entries in the id index.
		manager.setActiveDocument(chapters.get(1).getID());
		ElementProxy item = null;
		for (ElementProxy proxy : manager.getExternals().getElementProxyIndex().values())
			if ("2.".equals(proxy.getLocalNumber()))
				item = proxy;
		manager.setActiveDocument(chapters.get(0).getID());
		Paragraph para = (Paragraph) view.getDocument().getRootSection().getChild(2);
		HyperLink link = HyperLink.createNew(para, item);
		para.parseLine(link.getAutoText(), link);
		manager.dispose();

		manager = new BookManager(new RichView(), null, book, Locale.ENGLISH);
		Concurrents.join(manager.printToFile(RichView.StyleCategory.PRINT));
		manager.close();
		ZipInputStreamFactory factory = new ZipInputStreamFactory(BookPrinter.getPrintFileName(book));
		ElementPageMap map = ElementPageMap.load(factory);
		factory.close();
		assertNotNull(map.getLinkTarget(item.getID()));
		boolean linked = false;
		for (int page = 0; page < map.getPageCount(); page++)
			for (ElementPageMap.LinkSource source : map.getLinkSources(page))
				linked |= item.getID().equals(source.getId());
		assertTrue(linked);
	}

	/**
	 * A figure too tall for the room left below the text before it is drawn at the top of the next
	 * page, and the target of a link to it is there too.
	 */
	@Test
	public void linkToFigureMovedToTheNextPagePointsAtItsTop() throws Exception {
		StringBuilder tex = new StringBuilder("\\documentclass{article}\n\\begin{document}\n\\section{A}\n"
				+ "See figure \\ref{fig:tall}.\n\nSome text before.\n\n\\begin{figure}\n");
		for (int i = 0; i < 30; i++)
			tex.append("figure line ").append(i).append("\\par\n");
		tex.append("\\caption{Tall}\\label{fig:tall}\n\\end{figure}\n\\end{document}\n");
		File book = LatexBooks.importBook(folder.getRoot(), "figure", tex.toString());
		BookManager manager = new BookManager(new RichView(), null, book, Locale.ENGLISH);
		Concurrents.join(manager.printToFile(RichView.StyleCategory.PRINT));
		manager.close();
		ZipInputStreamFactory factory = new ZipInputStreamFactory(BookPrinter.getPrintFileName(book));
		ElementPageMap map = ElementPageMap.load(factory);
		factory.close();
		ElementPageMap.LinkTarget figure = map.getLinkTarget(map.getLinkSources(0).iterator().next().getId());
		assertEquals(1, figure.getPageNo());
		assertTrue(figure.toString(), figure.getY() < 50);
	}
}
