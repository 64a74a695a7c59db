package org.jallerex.richDoc.gui.wizNew;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.jallerex.richDoc.ComponentSearch.key;
import static org.jallerex.richDoc.ComponentSearch.type;
import static org.jallerex.richDoc.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.gui.FindReplaceDialog;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.modelBrowser.LinkTargetsDialog;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.MyTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > New through the wizard, typing in the editor, Save, reopening, Find and the History of a
 * deleted book, in a Book Editor frame under a display that starts after Insert Hyperlink was used.
 */
public class NewBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static NewDocumentWizard wizard() {
		for (Window w : Window.getWindows())
			if (w instanceof NewDocumentWizard && w.isShowing())
				return (NewDocumentWizard) w;
		return null;
	}

	@Test
	public void newBookTypedSavedReopenedAndFound() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		final File book = new File(folder.getRoot(), "notes.zip");
		// Insert Hyperlink's target dialog leaves its browser type in the options that the frame reads.
		onEdt(() -> new LinkTargetsDialog("Link", Document.createNew(), false).dispose());
		final BookEditorFrame frame = new BookEditorFrame(false, null);
		SwingUtilities.invokeLater(frame::newBook);
		waitFor(() -> wizard() != null);
		final NewDocumentWizard wizard = wizard();
		// Class page, with the first template, then the details page once its file check has run.
		waitFor(() -> wizard.pDetails.eFile.getSeverity() != null);
		onEdt(() -> wizard.getRootPane().getDefaultButton().doClick());
		onEdt(() -> {
			wizard.pDetails.eTitle.setParagraph(Paragraph.fromMarkup("Field Notes"));
			wizard.pDetails.eFile.setText(book.getPath());
		});
		waitFor(() -> wizard.getRootPane().getDefaultButton().isEnabled());
		onEdt(() -> wizard.getRootPane().getDefaultButton().doClick());
		waitFor(() -> "Finish".equals(wizard.getRootPane().getDefaultButton().getText()));
		onEdt(() -> wizard.getRootPane().getDefaultButton().doClick());
		waitFor(() -> frame.getManager() != null);

		// The text goes into the chapter, which Find then has to read from the reopened file while
		// the root document is shown.
		final RichView view = frame.getRichView();
		onEdt(() -> {
			BookManager manager = frame.getManager();
			SectionProxy root = manager.getToc();
			assertEquals("Field Notes", root.getTitle().trim());
			manager.setActiveDocument(root.getChildren().get(0).getChildren().get(0).getID());
			key(view, KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED);
			type(view, "\nsparrow nests counted");
			manager.setActiveDocument(root.getID());
			frame.save();
			frame.openBook(book);
		});
		// Reopening the same book keeps one History entry.
		assertEquals(1, find(frame.getContentPane(), MyTable.class).getRowCount());

		OptionsCache.put(FindReplaceDialog.class, "find", "nests");
		OptionsCache.put(FindReplaceDialog.class, "scope", "DOCUMENT");
		final FindReplaceDialog[] dialog = new FindReplaceDialog[1];
		onEdt(() -> {
			dialog[0] = FindReplaceDialog.createDialog(view, false);
			dialog[0].getRootPane().getDefaultButton().doClick();
		});
		final JTable results = find(dialog[0].getContentPane(), MyTable.class);
		waitFor(() -> results.getRowCount() == 1);
		onEdt(() -> {
			dialog[0].dispose();
			// A book deleted meanwhile stays in the History tab, without a time.
			book.delete();
			MyTable history = find(frame.getContentPane(), MyTable.class);
			String modified = ((JLabel) history.prepareRenderer(history.getCellRenderer(0, 1), 0, 1)).getText();
			assertTrue(modified, modified.contains("N/A"));
			frame.dispose();
		});
		// The close handler saves the book once more, before the folder goes.
		onEdt(() -> {});
	}
}
