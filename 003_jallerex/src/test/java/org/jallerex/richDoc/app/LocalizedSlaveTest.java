package org.jallerex.richDoc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.jallerex.richDoc.gui.wizNew.NewDocumentTemplate;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.XmlMarkup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Create Localized Document on an open book, a translation of the slave, and a second run
 * after the master changed.
 */
public class LocalizedSlaveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static XmlMarkup value(Paragraph para, String name) {
		return para.getCustomStyleValue(name, (XmlMarkup) null);
	}

	/**
	 * The paragraphs after the title, by text; a visitor may change them and have them saved.
	 */
	private static LinkedHashMap<String, Paragraph> paragraphs(File book, final boolean translate) throws Exception {
		final LinkedHashMap<String, Paragraph> map = new LinkedHashMap<String, Paragraph>();
		BookManager.visitBook(book, new DocumentVisitor() {
			public boolean visitDocument(Document document) {
				assertEquals(Locale.GERMAN, document.getLocale());
				for (IContentElement c : document.getRootSection().getChildrenClosure(false))
					if (c instanceof Paragraph && c != document.getRootSection().getTitleParagraph()) {
						Paragraph para = (Paragraph) c;
						map.put(para.getText(), para);
						if (translate) {
							// as the Localization window's Commit and the translator's typing do
							para.setCustomStyleValue(new StyleValue("lastMaster", value(para, "currentMaster")));
							para.setCustomStyleValue(new StyleValue("currentMaster", null));
							String text = para.getText().replace("The house is red.", "Das Haus ist rot.").replace("The door is open.", "Die Tür ist offen.");
							para.removeAllChildren();
							para.parseLine(text, null);
						}
					}
				return translate;
			}
		}, Locale.ENGLISH);
		return map;
	}

	@Test
	public void slaveKeepsTranslationsAndMarksChangedMasterParagraphs() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		File book = new File(folder.getRoot(), "guide.zip");
		NewBookCreator creator = new NewBookCreator(new NewBookSpec(book, NewDocumentTemplate.load("article").getClazz(), Locale.ENGLISH, "Guide"));
		creator.createWholeDocument();
		creator.close();
		new RewriteBook().rewrite(book);
		final BookEditorFrame frame = new BookEditorFrame(false, book);
		for (int i = 0; i < 300 && frame.getManager() == null; i++)
			Thread.sleep(100);
		final Section root = frame.getRichView().getDocument().getRootSection();
		SwingUtilities.invokeAndWait(() -> {
			root.addChild(Paragraph.createNormalParagraph("The house is red."));
			root.addChild(Paragraph.createNormalParagraph("The door is open."));
			frame.save();
		});

		frame.getManager().createLanguageSlave(Locale.GERMAN);
		File slave = new File(folder.getRoot(), "guide_de.zip");
		LinkedHashMap<String, Paragraph> first = paragraphs(slave, true);
		Paragraph house = first.get("The house is red.");
		assertTrue(house.getID().endsWith("_de"));
		// taken over from the currentMaster that the slave was made with
		assertEquals("The house is red.", value(house, "lastMaster").getMarkup());

		// The master's second paragraph changes after the translation.
		SwingUtilities.invokeAndWait(() -> {
			Paragraph door = (Paragraph) root.getChild(root.getChildCount() - 1);
			door.removeAllChildren();
			door.parseLine("The door is closed.", null);
			frame.save();
		});
		frame.getManager().createLanguageSlave(Locale.GERMAN);
		LinkedHashMap<String, Paragraph> second = paragraphs(slave, false);
		assertEquals("[Das Haus ist rot., Die Tür ist offen.]", second.keySet().toString());
		assertNull(value(second.get("Das Haus ist rot."), "currentMaster"));
		Paragraph door = second.get("Die Tür ist offen.");
		assertEquals("The door is open.", value(door, "lastMaster").getMarkup());
		assertEquals("The door is closed.", value(door, "currentMaster").getMarkup());
		// the slave that the second run replaced is kept aside
		assertEquals(1, folder.getRoot().list((dir, name) -> name.startsWith("guide_de") && !name.equals("guide_de.zip")).length);
		SwingUtilities.invokeAndWait(frame::dispose);
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}
}
