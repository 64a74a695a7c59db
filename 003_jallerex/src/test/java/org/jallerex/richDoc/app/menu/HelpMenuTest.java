package org.jallerex.richDoc.app.menu;

import static org.jallerex.richDoc.ComponentSearch.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.SystemTemporaryFolder;
import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.search.IndexFile;
import org.jallerex.richDoc.search.SearchEngine;
import org.jallerex.utils.gui.help.HelpFrame;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.junit.Rule;
import org.junit.Test;

/**
 * Help > Help Contents of the Book Editor: the help book of the user's language in the doc
 * folder of the installation that launchPath names, searched through its full-text index.
 */
public class HelpMenuTest {
	/** The search index copy goes to the temporary directory of the system. */
	@Rule
	public SystemTemporaryFolder folder = new SystemTemporaryFolder();

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String document(String id, String title, String text) {
		return "<document id=\"" + id + "\" class=\"article\"><section id=\"" + id + "\"><title>" + title + "</title><p>" + text
				+ "</p></section></document>";
	}

	/**
	 * A help book of two documents with its full-text index, made as the RichDoc export makes it.
	 */
	private static void helpBook(File help) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(help))) {
			put(zip, "toc.xml", "<node id=\"intro\" hasFile=\"true\"><title>Manual</title>"
					+ "<node id=\"tools\" hasFile=\"true\"><title>Tools</title></node></node>");
			put(zip, "intro.xml", document("intro", "Manual", "Books are kept in zip files."));
			put(zip, "tools.xml", document("tools", "Tools", "The dictionary translates the word under the mouse."));
		}
		File index = new File(help.getParentFile(), "fulltext.idx");
		IndexFile.buildIndexFile(index.getPath(), help.getPath());
		IInputStreamFactory factory = new ZipInputStreamFactory(help);
		IOUtils.copyStream(factory.createModificationFactory(), "fulltext.idx", index.getPath());
		factory.finishModification();
		factory.close();
		index.delete();
	}

	@Test
	public void helpOfTheUsersLanguageIsOpenedAndSearched() throws Exception {
		File doc = folder.newFolder("app", "doc");
		helpBook(new File(doc, "richDoc_en.zip"));
		// not a help book: taken only when no language matches
		new File(doc, "richDoc.zip").createNewFile();
		System.setProperty("launchPath", new File(folder.getRoot(), "app/bin/bookEditor").getPath());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		final BookEditorFrame frame = new BookEditorFrame(false, null);
		SwingUtilities.invokeAndWait(() -> {
			JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
			// About, Help Contents, Feedback
			help.getItem(1).doClick();
		});
		Locale.setDefault(locale);
		HelpFrame shown = null;
		for (Window w : Window.getWindows())
			if (w instanceof HelpFrame && w.isShowing())
				shown = (HelpFrame) w;
		final HelpFrame helpFrame = shown;
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Manual", helpFrame.getTitle());
			RichView view = null;
			for (RichView v : all(helpFrame.getContentPane(), RichView.class))
				if (v.getClass() == RichView.class)
					view = v;
			Container search = (Container) all(helpFrame.getContentPane(), JTabbedPane.class).get(0).getComponentAt(2);
			all(search, JTextField.class).get(0).setText("Translates");
			all(search, AbstractButton.class).get(0).doClick();
			JList<?> hits = all(search, JList.class).get(0);
			assertEquals(1, hits.getModel().getSize());
			hits.setSelectedIndex(0);
			assertEquals("tools", view.getDocument().getID());
			helpFrame.dispose();
			frame.dispose();
		});
	}

	/**
	 * Help Contents asked for again while the help window is open shows the new book in that
	 * window, laid out and under its own title.
	 */
	@Test
	public void helpAskedForAgainShowsTheNewBookInTheOpenWindow() throws Exception {
		File doc = folder.newFolder("doc");
		final File[] books = { new File(doc, "jdc.zip"), new File(doc, "richDoc.zip") };
		for (int i = 0; i < 2; i++)
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(books[i]))) {
				put(zip, "toc.xml", "<node id=\"intro\" hasFile=\"true\"><title>Manual " + i + "</title></node>");
				put(zip, "intro.xml", document("intro", "Manual " + i, "Books are kept in zip files."));
			}
		SwingUtilities.invokeAndWait(() -> HelpFrame.showHelp(null, books[0]));
		// the window is on the screen before the second request
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> HelpFrame.showHelp(null, books[1]));
		HelpFrame shown = null;
		for (Window w : Window.getWindows())
			if (w instanceof HelpFrame && w.isShowing())
				shown = (HelpFrame) w;
		final HelpFrame frame = shown;
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Manual 1", frame.getTitle());
			assertTrue(all(frame.getContentPane(), JTabbedPane.class).get(0).getWidth() > 0);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
	}

	/**
	 * The words of a search are all looked up, also where the user typed more than one space
	 * between them or before them.
	 */
	@Test
	public void searchWordsMayBePartedByMoreThanOneSpace() throws Exception {
		File help = new File(folder.newFolder("doc"), "richDoc_en.zip");
		helpBook(help);
		File index = new File(folder.getRoot(), "fulltext.idx");
		IndexFile.buildIndexFile(index.getPath(), help.getPath());
		SearchEngine engine = new SearchEngine(index);
		try {
			assertEquals(1, engine.searchPhrases("dictionary  translates").size());
			assertEquals(1, engine.searchPhrases(" translates").size());
		} finally {
			engine.close();
		}
	}

	/**
	 * The index tab shows every parent level of an entry's path as its own row, also a level that
	 * the entry before has under another first level.
	 */
	@Test
	public void indexShowsEveryParentLevelOfAnEntry() throws Exception {
		File help = new File(folder.newFolder("doc"), "richDoc_en.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(help))) {
			put(zip, "toc.xml", "<node id=\"intro\" hasFile=\"true\"><title>Manual</title></node>");
			put(zip, "intro.xml", document("intro", "Manual", "Apples and pears."));
			put(zip, "userIndex.xml", "<userIndex><indexEntry id=\"a\"><element><p>apple</p><p>red</p></element></indexEntry>"
					+ "<indexEntry id=\"b\"><element><p>pear</p><p>red</p><p>ripe</p></element></indexEntry></userIndex>");
		}
		final HelpFrame frame = new HelpFrame(new ZipInputStreamFactory(help));
		SwingUtilities.invokeAndWait(() -> {
			Container index = (Container) all(frame.getContentPane(), JTabbedPane.class).get(0).getComponentAt(1);
			ListModel<?> rows = all(index, JList.class).get(0).getModel();
			ArrayList<String> shown = new ArrayList<String>();
			for (int i = 0; i < rows.getSize(); i++)
				shown.add(rows.getElementAt(i).toString());
			assertEquals("[apple, apple|red, pear, pear|red, pear|red|ripe]", shown.toString());
			frame.dispose();
		});
	}
}
