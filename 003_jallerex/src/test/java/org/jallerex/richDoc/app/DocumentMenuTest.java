package org.jallerex.richDoc.app;

import static org.jallerex.richDoc.ComponentSearch.key;
import static org.jallerex.richDoc.ComponentSearch.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.gui.DocumentPropertiesDlg;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Document menu's language change and abbreviation scan, File > Properties, and a chapter title
 * edited inside a word, in the navigator and toc.xml, on a book open in a Book Editor frame under a
 * display.
 */
public class DocumentMenuTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static RichViewRendererBase findRenderer(Container container) {
		for (Component c : container.getComponents()) {
			RichViewRendererBase found = c instanceof RichViewRendererBase ? (RichViewRendererBase) c
					: c instanceof Container ? findRenderer((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the guide book in a Book Editor frame and waits until its manager is there. */
	private BookEditorFrame openGuide() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		File book = LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE);
		BookEditorFrame frame = new BookEditorFrame(false, book);
		for (int i = 0; i < 300 && frame.getManager() == null; i++)
			Thread.sleep(100);
		return frame;
	}

	@Test
	public void languageChangeAbbreviationsAndProperties() throws Exception {
		final BookEditorFrame frame = openGuide();
		final BookManager manager = frame.getManager();
		final ArrayList<String> abbreviations = new ArrayList<String>();
		final DocumentPropertiesDlg[] properties = new DocumentPropertiesDlg[1];
		// Components repainted off the event thread: the properties' counting thread must not.
		final List<JComponent> offThread = Collections.synchronizedList(new ArrayList<JComponent>());
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread())
					offThread.add(c);
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			try {
				manager.changeLanguage(Locale.GERMAN);
				manager.scanAbbreviations(abbreviations, new ProgressDialog("Scan Abbreviations"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			properties[0] = new DocumentPropertiesDlg(frame);
		});
		assertEquals(Locale.GERMAN, manager.loadDocument(manager.getToc().getChildren().get(1).getID()).getLocale());
		assertEquals(Collections.singletonList("XML"), abbreviations);

		String text = "";
		for (int i = 0; i < 100 && (text.isEmpty() || text.contains("Counting...")); i++) {
			Thread.sleep(100);
			text = ContentElement.getAsText(findRenderer(properties[0].getContentPane()).getRootSection());
		}
		assertTrue(text, text.matches("(?s).*Files:\\s*3\\b.*"));
		RepaintManager.setCurrentManager(null);
		for (JComponent c : offThread.toArray(new JComponent[0]))
			assertTrue(c.toString(), SwingUtilities.getWindowAncestor(c) != properties[0]);
		SwingUtilities.invokeAndWait(() -> {
			properties[0].dispose();
			frame.dispose();
		});
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Document > Edit Embedded Files reloads the node selected in the tree once a file is saved. An
	 * inner section has no file of its own, so its chapter is loaded again.
	 */
	@Test
	public void reloadAfterEditingEmbeddedFilesShowsTheSelectedSectionsChapter() throws Exception {
		final BookEditorFrame frame = openGuide();
		final BookManager manager = frame.getManager();
		final SectionProxy birds = manager.getToc().getChildren().get(0);
		SwingUtilities.invokeAndWait(() -> {
			manager.setActiveDocument(birds.getID());
			((BookEditorTree) frame.treeGlobalToc).selectNode(birds.getChildren().get(0));
			try {
				manager.reloadNode();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(birds.getID(), frame.getRichView().getDocument().getRootSection().getID());
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void chapterTitleEditedInsideAWordReachesTheTreeAndToc() throws Exception {
		final BookEditorFrame frame = openGuide();
		final BookManager manager = frame.getManager();
		final SectionProxy chapter = manager.getToc().getChildren().get(1);
		final RichView view = frame.getRichView();
		SwingUtilities.invokeAndWait(() -> {
			manager.setActiveDocument(chapter.getID());
			Paragraph title = view.getDocument().getRootSection().getTitleParagraph();
			WordBase word = (WordBase) title.getChild(title.getChildCount() - 1);
			view.setCaret(new Caret((WordViewBase) view.locateView(word), 2));
			type(view, " ");
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Tr ees", chapter.getTitle());
		SwingUtilities.invokeAndWait(() -> key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_BACK_SPACE, '\b'));
		SwingUtilities.invokeAndWait(() -> frame.save());
		try (ZipFile zip = new ZipFile(manager.getFile())) {
			String toc = IOUtils.loadTextFile(zip.getInputStream(zip.getEntry("toc.xml")));
			assertTrue(toc, toc.contains("<title>Trees</title>"));
		}
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}
}
