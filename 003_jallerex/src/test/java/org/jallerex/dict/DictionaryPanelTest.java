/*
 * Tests dictionary look-ups against a database in a temporary folder: two tests drive a
 * DictionaryPanel and check the selected key, the translation text and that the selected last row
 * is scrolled into view, and one calls DictionaryManager directly for hits, misses and an
 * unsupported language pair.
 */
package org.jallerex.dict;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.jallerex.dict.gui.DictionaryPanel;
import org.jallerex.utils.db.DString;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Look-ups in the installed English-German pair, through the dictionary panel, which keeps the
 * selected key in view.
 */
public class DictionaryPanelTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryDatabase() {
		// Points DictionaryManager's database path into the class's temporary folder before any
		// test runs, so every test reads that one database.
		System.setProperty(DictionaryManager.class.getName() + ".path", folder.getRoot() + "/.database");
	}

	@Test
	public void typedWordShowsTheTranslationsOfTheFirstMatchingKey() {
		DictionaryPanel panel = new DictionaryPanel();
		panel.setDictionary(new DictionarySpec(Locale.ENGLISH, Locale.GERMAN));
		// A prefix: the list selects the first key starting with "hou", here "house", and the text
		// pane shows its entries.
		panel.setWord("hou");
		assertEquals("house", ((DString) find(panel, JList.class).getSelectedValue()).getValue());
		assertTrue(find(panel, JTextPane.class).getText().contains("das Haus"));

		// The inverse pair holds both English words for "Haus".
		panel.setDictionary(new DictionarySpec(Locale.GERMAN, Locale.ENGLISH));
		panel.setWord("Haus");
		String text = find(panel, JTextPane.class).getText();
		assertTrue(text, text.contains("home") && text.contains("house"));
	}

	@Test
	public void keyAtTheEndOfTheListIsScrolledIntoView() throws Exception {
		final DictionaryPanel panel = new DictionaryPanel();
		final JFrame frame = new JFrame();
		// Swing calls and assertions all run on the event thread; a failing assertion comes back
		// from invokeAndWait wrapped in an InvocationTargetException and fails the test.
		SwingUtilities.invokeAndWait(() -> {
			panel.setDictionary(new DictionarySpec(Locale.GERMAN, Locale.ENGLISH));
			frame.getContentPane().add(panel);
			frame.setSize(300, 200);
			frame.setVisible(true);
			frame.validate();
			panel.setWord("zei");
			JList<?> list = find(panel, JList.class);
			int last = list.getModel().getSize() - 1;
			assertEquals(last, list.getSelectedIndex());
			Rectangle view = list.getVisibleRect(), row = list.getCellBounds(last, last);
			assertTrue(view + " " + row, view.y <= row.y && row.y + row.height <= view.y + view.height);
			frame.dispose();
		});
	}

	@Test
	public void missingWordsAndPairsGiveNoTranslation() {
		DictionaryManager dm = DictionaryManager.getInstance();
		DictionarySpec spec = new DictionarySpec(Locale.US, Locale.GERMAN);
		// The pair is built with Locale.US, not Locale.ENGLISH, yet still finds the English-German
		// entry.
		assertEquals("Haus", dm.translate(spec, "house").iterator().next().getTranslation());
		assertTrue(dm.translate(spec, "houses").isEmpty());
		assertNull(dm.getTailKey(spec, "zzz"));
		assertTrue(dm.translate(new DictionarySpec(Locale.FRENCH, Locale.GERMAN), "maison").isEmpty());
		assertNull(DictionarySpec.fromString(null));
	}
}
