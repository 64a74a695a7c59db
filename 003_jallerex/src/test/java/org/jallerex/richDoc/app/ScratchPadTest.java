package org.jallerex.richDoc.app;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.jallerex.richDoc.ComponentSearch.key;
import static org.jallerex.richDoc.ComponentSearch.type;
import static org.jallerex.richDoc.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringReader;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.gui.hintList.HintTextField;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A note made, renamed, edited and saved in the Scratch Pad of a new user, found, and exported
 * with NotesExporter; ScratchFixSections' regrouping.
 */
public class ScratchPadTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String home, tmp;

	@BeforeClass
	public static void newUser() {
		home = System.getProperty("user.home");
		tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("user.home", folder.getRoot().getPath());
		// where a saved note's previous version is kept
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
		System.setProperty("java.io.tmpdir", tmp);
	}

	/** Opens the Scratch Pad with a new note, renamed from the tree to the given title. */
	private static ScratchPadFrame frameWithNote(final String title) throws Exception {
		final ScratchPadFrame frame = new ScratchPadFrame(new String[0]);
		SwingUtilities.invokeAndWait(() -> {});
		final ScratchPadTree tree = (ScratchPadTree) frame.treeGlobalToc;
		final SectionProxy root = (SectionProxy) tree.getModel().getRoot();
		SwingUtilities.invokeAndWait(() -> tree.createNewItem(new TreePath(root), root));
		// the note's document is loaded on a later event
		SwingUtilities.invokeAndWait(() -> tree.getModel().valueForPathChanged(tree.getSelectionPath(), title));
		return frame;
	}

	@Test
	public void noteIsSavedFoundAndExported() throws Exception {
		final ScratchPadFrame frame = frameWithNote("Shopping");
		final SectionProxy root = (SectionProxy) frame.treeGlobalToc.getModel().getRoot();
		SwingUtilities.invokeAndWait(() -> {
			Document doc = frame.getRichView().getDocument();
			Paragraph para = Paragraph.createNormalParagraph("Buy milk.");
			doc.getRootSection().addChild(para);
			doc.fireContentChanged(para); // as typing does
			frame.save();
		});
		SectionProxy note = frame.getSelectedNode();
		assertEquals(note, ScratchPadFrame.createFindItemListModel("shop", root).getElementAt(0));

		File zip = new File(folder.getRoot(), "notes.zip");
		NotesExporter.main(new String[] { root.getID(), zip.getPath() });
		try (ZipFile file = new ZipFile(zip)) {
			String text = IOUtils.loadTextFile(file.getInputStream(file.getEntry(note.getID() + ".xml")));
			assertTrue(text, text.contains("Shopping") && text.contains("Buy milk."));
			String toc = IOUtils.loadTextFile(file.getInputStream(file.getEntry("toc.xml")));
			assertTrue(toc, toc.contains(note.getID()) && toc.contains("Shopping"));
		}
	}

	@Test
	public void pageDownInFindItemOpensTheListAndEnterPicks() throws Exception {
		final ScratchPadFrame frame = frameWithNote("Recipes");
		final SectionProxy root = (SectionProxy) frame.treeGlobalToc.getModel().getRoot();
		final SectionProxy[] found = new SectionProxy[1];
		SwingUtilities.invokeLater(() -> found[0] = ScratchPadFrame.findItem(frame, root));
		final Dialog[] dialog = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && "Find Item".equals(((Dialog) w).getTitle()))
					dialog[0] = (Dialog) w;
			return dialog[0] != null;
		});
		final HintTextField field = find(dialog[0], HintTextField.class);
		// with no list open yet, Page Down opens it on the first row, the root
		SwingUtilities.invokeAndWait(() -> key(field, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		SwingUtilities.invokeAndWait(() -> key(field, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
		waitFor(() -> found[0] != null);
		assertEquals(root, found[0]);
	}

	@Test
	public void treeLabelFollowsTheTitleAsItIsTyped() throws Exception {
		final ScratchPadFrame frame = frameWithNote("Shopping list");
		final RichView view = frame.getRichView();
		SwingUtilities.invokeAndWait(() -> {
			WordBase word = (WordBase) view.getDocument().getRootSection().getTitleParagraph().getChild(0);
			view.setCaret(new Caret((WordViewBase) view.locateView(word), 3));
			type(view, " ");
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Sho pping list", frame.getSelectedNode().getTitle());
		SwingUtilities.invokeAndWait(() -> key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_BACK_SPACE, '\b'));
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Shopping list", frame.getSelectedNode().getTitle());
	}

	@Test
	public void noteRenamedFromTheTreeIsSavedWithItsNewTitle() throws Exception {
		final ScratchPadFrame frame = frameWithNote("Groceries");
		SwingUtilities.invokeAndWait(() -> frame.save());
		assertEquals("Groceries", ScratchPadTree.loadNodeDocument(frame.getSelectedNode()).getTitlePlain());
	}

	@Test
	public void textAfterSubsectionsMovesIntoTheLastOne() throws Exception {
		Document doc = Document.load(new DocumentBuildContext(new StringReader("<document class=\"article\"><section><title>Note</title>"
				+ "<section><title>One</title><section><title>Two</title></section></section><p>a</p><p>b</p></section></document>")));
		Section two = new ScratchFixSections().fixPage(doc.getRootSection());
		assertTrue(two.getTitlePlain().endsWith("Two"));
		assertEquals(3, two.getChildCount());
		assertEquals(2, doc.getRootSection().getChildCount());
	}

	@Test
	public void longerMacroIsTypedInMath() throws Exception {
		final ScratchPadFrame frame = frameWithNote("Symbols");
		final RichView view = frame.getRichView();
		SwingUtilities.invokeAndWait(() -> {
			Paragraph para = Paragraph.createNormalParagraph("Sum");
			view.getDocument().getRootSection().addChild(para);
			view.setCaret(new Caret((WordViewBase) view.locateView(para.getChild(0)), 3));
			key(view, KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_M, '\r');
			// "\to" is a key too, and waits while the longer "\top" can still follow
			type(view, "\\top+");
		});
		assertTrue(view.getDocument().getRootSection().getFirstGrandchildOfType(SymbolBox.class) != null);
	}
}
