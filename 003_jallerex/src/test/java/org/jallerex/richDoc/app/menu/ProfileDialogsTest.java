package org.jallerex.richDoc.app.menu;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.jallerex.richDoc.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.richDoc.io.imPort.latex.LatexImporter;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.profile.ProfileTemplate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Import and File > Export of the Book Editor ask for a profile in a dialog whose banner
 * shows the Book Editor's and the porter's icons.
 */
public class ProfileDialogsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JOptionPane showingDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null)
				return find((JDialog) w, JOptionPane.class);
		return null;
	}

	/**
	 * Clicks the item of the File menu's submenu (import, then export) on the event thread, where it
	 * stays in the modal dialog, and returns that dialog's title once it shows. The dialog is then
	 * cancelled.
	 */
	private static String clickAndCancel(final JMenuItem item) throws Exception {
		waitFor(() -> item.isEnabled());
		SwingUtilities.invokeLater(() -> item.doClick());
		waitFor(() -> showingDialog() != null);
		final String[] title = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JOptionPane pane = showingDialog();
			title[0] = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle();
			pane.setValue(JOptionPane.CANCEL_OPTION);
		});
		waitFor(() -> showingDialog() == null);
		return title[0];
	}

	@Test
	public void exportDialogOpensAfterAnImportDialog() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		File book = LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE);
		final BookEditorFrame frame = new BookEditorFrame(false, book);
		waitFor(() -> frame.getManager() != null);
		JMenu file = frame.getJMenuBar().getMenu(0);
		ArrayList<JMenu> submenus = new ArrayList<JMenu>();
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i) instanceof JMenu)
				submenus.add((JMenu) file.getItem(i));
		// import: LaTeX, HTML, DocBook...; export: LaTeX, HTML, PDF...
		assertEquals(ProfileTemplate.getTemplate(LatexImporter.class).getTitle(frame.getLocale()),
				clickAndCancel(submenus.get(0).getItem(0)));
		assertEquals(ProfileTemplate.getTemplate(HtmlExporter.class).getTitle(frame.getLocale()),
				clickAndCancel(submenus.get(1).getItem(1)));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}
}
