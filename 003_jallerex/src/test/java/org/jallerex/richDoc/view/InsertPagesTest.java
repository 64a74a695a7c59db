package org.jallerex.richDoc.view;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.richDoc.model.BibPage;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IndexPage;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.modelBrowser.LinkTargetsDialog;
import org.jallerex.richDoc.modelBrowser.ModelBrowserTreeNodeBase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Insert > Table of Contents, Index and Bibliography in a chapter of a book, the way the menu's
 * actions insert them at the caret, and the index editor of Tools on that book; Insert Hyperlink's
 * targets; the caret's word moves across a drawing.
 */
public class InsertPagesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JList<?> findList(Container container) {
		for (Component c : container.getComponents()) {
			JList<?> found = c instanceof JList ? (JList<?>) c : c instanceof Container ? findList((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void pagesListTheBookAndIndexEditorListsItsEntries() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE.replace("\\printindex",
				"\\begin{thebibliography}{9}\n\\bibitem{smith} J. Smith. Sparrow Census. 2001.\n\\end{thebibliography}"));
		final RichView view = new RichView();
		final BookManager manager = new BookManager(view, null, book, Locale.ENGLISH);
		view.setDocument(manager.loadDocument(manager.getToc().getChildren().get(0).getID()));
		final ActionControllerBase controller = new ActionControllerBase(new ActionContext(null, null) {
			@Override
			public RichView getRichView() {
				return view;
			}
		});
		final TocPage toc = new TocPage();
		final IndexPage index = new IndexPage();
		final BibPage bibliography = new BibPage();
		final IndexEditorDlg[] editor = new IndexEditorDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			controller.insertBlockElement(toc);
			toc.rebuild();
			controller.insertBlockElement(index);
			index.rebuild();
			controller.insertBlockElement(bibliography);
			bibliography.rebuild();
			// The book's table of contents has no language of its own.
			editor[0] = IndexEditorDlg.createDialog(view);
		});
		assertTrue(ContentElement.getAsText(toc), ContentElement.getAsText(toc).matches("(?s).*Birds.*Counting.*Trees.*"));
		assertTrue(ContentElement.getAsText(index), ContentElement.getAsText(index).matches("(?s).*oak tree.*sparrow.*"));
		assertTrue(ContentElement.getAsText(bibliography), ContentElement.getAsText(bibliography).contains("Sparrow Census"));
		assertEquals(2, findList(editor[0].getContentPane()).getModel().getSize());
		SwingUtilities.invokeAndWait(() -> editor[0].dispose());
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
		manager.close();
	}

	/**
	 * Insert Hyperlink's target dialog, in one chapter, names the items of a numbered list in
	 * another by their numbers alone.
	 */
	@Test
	public void hyperlinkTargetsNameListItemsByNumber() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "steps", "\\documentclass{book}\n\\begin{document}\n"
				+ "\\chapter{Steps}\n\\begin{enumerate}\n\\item one\n\\item two\n\\end{enumerate}\n"
				+ "\\chapter{Other}\nSee\n\\end{document}\n");
		final RichView view = new RichView();
		BookManager manager = new BookManager(view, null, book, Locale.ENGLISH);
		List<SectionProxy> chapters = manager.getToc().getChildren();
		manager.setActiveDocument(chapters.get(0).getID());
		// Leaving the chapter puts its items in the id index.
		manager.setActiveDocument(chapters.get(1).getID());
		final List<String> titles = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			LinkTargetsDialog dialog = new LinkTargetsDialog("Link", view.getDocument(), true);
			ModelBrowserTreeNodeBase root = (ModelBrowserTreeNodeBase) find(dialog.getContentPane(), JTree.class).getModel().getRoot();
			for (ModelBrowserTreeNodeBase item : root.getChildren().get(0).getChildren())
				titles.add(item.getParagraph().getText());
			dialog.dispose();
		});
		manager.close();
		assertEquals("[1., 2.]", titles.toString());
	}

	/**
	 * A key pressed, handed to the view's key listeners as AWT hands it to a focused view.
	 */
	private static void press(RichView view, int code, int modifiers) {
		KeyEvent event = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : view.getKeyListeners())
			listener.keyPressed(event);
	}

	@Test
	public void rightAndLeftPassOverADrawing() throws Exception {
		final RichView view = new RichView();
		view.setDocument(Document.fromMarkup("<document><section><p>before</p><drawing/><p>after</p></section></document>"));
		final String[] words = new String[4];
		SwingUtilities.invokeAndWait(() -> {
			press(view, KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK);
			press(view, KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
			press(view, KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
			words[0] = view.getCaret().getWord().getText();
			press(view, KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
			words[1] = view.getCaret().getWord().getText();
			// the caret now ends "before": the arrows alone step over the drawing too
			press(view, KeyEvent.VK_RIGHT, 0);
			words[2] = view.getCaret().getWord().getText();
			press(view, KeyEvent.VK_LEFT, 0);
			words[3] = view.getCaret().getWord().getText();
		});
		assertEquals("after", words[0]);
		assertEquals("before", words[1]);
		assertEquals("after", words[2]);
		assertEquals("before", words[3]);
	}

	/**
	 * Delete at the end of a list item's text joins the next item into it.
	 */
	@Test
	public void deleteAtTheEndOfAListItemJoinsTheNextItem() throws Exception {
		final RichView view = new RichView();
		view.setDocument(Document.fromMarkup("<document><section><ol><li><p>one</p></li><li><p>two</p></li></ol></section></document>"));
		SwingUtilities.invokeAndWait(() -> {
			view.setCaret(((WordViewBase) view.locateView(ContentElement.findFirstWord(view.getDocument().getRootSection()))).lastCaret());
			press(view, KeyEvent.VK_DELETE, 0);
		});
		assertEquals("<ol><li><p>one</p><p>two</p></li></ol>", view.getDocument().getRootSection().getAsMarkup(false));
	}
}
