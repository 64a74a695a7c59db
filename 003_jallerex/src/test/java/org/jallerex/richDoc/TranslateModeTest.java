/*
 * Tests translate mode of RichView end to end: a one-paragraph English document is shown in a
 * frame, words are hovered by synthetic mouse moves, their tooltips are checked before and after a
 * German target locale is set, and F2 must open a showing DictionaryModellesDialog with the
 * hovered word selected.
 */
package org.jallerex.richDoc;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jallerex.dict.DictionaryManager;
import org.jallerex.dict.gui.DictionaryModellesDialog;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Translate to: words of the document show their dictionary entries as tooltips, and F2
 * opens the dictionary on the hovered word.
 */
public class TranslateModeTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Moves the mouse to the centre of the word's view: the absolute bounds are shifted by the
	 * view's user offset and its left and top insets to reach the component's own coordinates, and
	 * the tooltip the view then reports is returned.
	 */
	private static String hover(RichView view, IInlineElement word) {
		Rectangle b = ViewElement.getAbsoluteBounds(view.locateView(word));
		java.awt.Point offset = view.getUserOffset();
		int x = (int) (b.getCenter().getX() + offset.x + view.getInsets().left);
		int y = (int) (b.getCenter().getY() + offset.y + view.getInsets().top);
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
		return view.getToolTipText();
	}

	@Test
	public void hoveredWordsShowTranslationsAndF2OpensTheDictionary() throws Exception {
		System.setProperty(DictionaryManager.class.getName() + ".path", folder.getRoot() + "/.database");
		final RichView view = new RichView();
		final Document doc = Document.createNew("Notes");
		doc.setLocale(Locale.ENGLISH);
		final Paragraph para = Paragraph.createNormalParagraph("my house");
		doc.getRootSection().addChild(para);
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			view.setDocument(doc);
			frame.getContentPane().add(view);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		// Waits outside the event thread so the frame can be shown and laid out before word views
		// are located.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {
			// Child 0 is "my" and the last child is "house"; whatever lies between is not hovered.
			IInlineElement my = para.getChild(0), house = para.getChild(para.getChildCount() - 1);
			// Without a translation language words have no tooltip.
			assertNull(hover(view, house));
			view.setTranslateToLocale(Locale.GERMAN);
			assertEquals(Locale.GERMAN, view.getTranslateToLocale());
			assertNull(hover(view, my));
			String tip = hover(view, house);
			assertTrue(tip, tip.contains("das Haus") && tip.contains("F2"));
			view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
		});
		// Looks for the dialog after invokeAndWait returns; if none is showing, dialog stays null
		// and the find below fails the test.
		DictionaryModellesDialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof DictionaryModellesDialog && w.isShowing())
				dialog = (DictionaryModellesDialog) w;
		assertEquals("house", ((DString) find(dialog, JList.class).getSelectedValue()).getValue());
		dialog.dispose();
		frame.dispose();
	}
}
