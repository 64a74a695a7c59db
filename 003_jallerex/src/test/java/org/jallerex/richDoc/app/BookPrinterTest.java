package org.jallerex.richDoc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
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
}
