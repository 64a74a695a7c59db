package org.jallerex.richDoc.model;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.DrawingClip;
import org.jallerex.richDoc.drawing.model.DrawingClipGeometry;
import org.jallerex.richDoc.gui.FindReplaceDialog;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Title, a paragraph, a subsection holding a numbered list and a 2x2 table, and a link to the
	 * subsection.
	 */
	private Document createDocument() {
		Document doc = Document.createNew("Report");
		Section root = doc.getRootSection();
		root.addChild(Paragraph.createNormalParagraph("Hello world"));
		Section sub = Section.createNewSection("Results");
		root.addChild(sub);
		List list = List.createNewEnumerate();
		((Paragraph) list.getChild(0).getChild(0)).parseLine("first item", null);
		sub.addChild(list);
		Table table = new Table();
		table.addCell(0, 0, Cell.createNew("a"));
		table.addCell(1, 0, Cell.createNew("b"));
		table.addCell(0, 1, Cell.createNew("c"));
		table.addCell(1, 1, Cell.createNew("d"));
		sub.addChild(table);
		sub.addChild(Section.createNewSection("Details"));
		root.addChild(Section.createNewSection("Summary"));
		Paragraph see = Paragraph.createNormalParagraph("See");
		see.parseLine(" ", null);
		HyperLink link = HyperLink.createNew(see, sub);
		see.parseLine(link.getAutoText(), link);
		root.addChild(see);
		return doc;
	}

	private Document saveAndLoad(Document doc) throws Exception {
		File file = folder.newFile("note.xml");
		doc.save(new WriteXmlContext(file, true));
		return Document.load(new DocumentBuildContext(file));
	}

	private String text(IContentElement element) {
		return ContentElement.getAsText(element).trim();
	}

	@Test
	public void savedDocumentLoadsBack() throws Exception {
		Document doc = saveAndLoad(createDocument());
		Section root = doc.getRootSection();
		assertEquals("Report", root.getTitle());
		assertEquals("Hello world", ((Paragraph) root.getChild(1)).getText());
		Section sub = (Section) root.getChild(2);
		// The subsection is numbered on loading, and the link shows the new number.
		assertEquals("1 Results", sub.getTitleParagraph().getText());
		assertEquals("1.1 Details", ((Section) sub.getChild(sub.getChildCount() - 1)).getTitleParagraph().getText());
		assertEquals("2 Summary", ((Section) root.getChild(3)).getTitleParagraph().getText());
		assertEquals("See Section\u00a01", ((Paragraph) root.getChild(4)).getText());
		HyperLink link = null;
		for (IInlineElement e : (Paragraph) root.getChild(4))
			if (link == null)
				link = StyleElement.getStyleAncestorOfType(e, HyperLink.class);
		assertTrue(link.getTarget() == sub);
		List list = sub.getFirstGrandchildOfType(List.class);
		assertEquals("first item", ((Paragraph) list.getChild(0).getChild(0)).getText());
		Table table = sub.getFirstGrandchildOfType(Table.class);
		assertEquals(2, table.getRows());
		assertEquals(2, table.getCols());
		assertEquals("d", text(table.getCellAt(1, 1)));
		assertEquals("c", text(table.getCellAt(0, 1)));
	}

	@Test
	public void clipGeometryKeepsItsClassAndIds() throws Exception {
		Document doc = saveAndLoad(Document.fromMarkup("<document><section><title>T</title><drawing><clip>"
				+ "<geometry class=\"hole\" id=\"g1\" userId=\"rim\"><shape closed=\"true\"><start x=\"0\" y=\"0\"/>"
				+ "<lineTo x=\"4\" y=\"0\"/><lineTo x=\"4\" y=\"2\"/></shape></geometry></clip></drawing></section></document>"));
		DrawingClip clip = doc.getRootSection().getFirstGrandchildOfType(DrawingClip.class);
		DrawingClipGeometry geometry = clip.getGeometry();
		assertEquals("hole", geometry.getClazz());
		assertEquals("g1", geometry.getID());
		assertEquals("rim", geometry.getUserId());
		assertTrue(clip.getChildren().get(0).getStyleParent() == geometry);
	}

	@Test
	public void addedRowIsUndoneAndRedone() throws Exception {
		Document doc = createDocument();
		doc.createUmanager(null);
		Table table = doc.getRootSection().getFirstGrandchildOfType(Table.class);
		table.addRow();
		assertEquals(6, table.getChildCount());
		doc.undo();
		assertEquals(4, table.getChildCount());
		assertEquals("d", text(table.getChild(3)));
		doc.redo();
		assertEquals(6, table.getChildCount());
		assertTrue(table.getChild(5).getContentParent() == table);
	}

	@Test
	public void removedParagraphIsUndone() throws Exception {
		Document doc = createDocument();
		doc.createUmanager(null);
		Section root = doc.getRootSection();
		Paragraph hello = (Paragraph) root.getChild(1);
		root.removeChild(hello);
		assertTrue(hello.getContentParent() == null);
		doc.undo();
		assertTrue(root.getChild(1) == hello);
		assertTrue(hello.getDocument() == doc);
	}

	@Test
	public void joinedParagraphKeepsItsFormatting() throws Exception {
		Section section = Section.createNewSection("T");
		Paragraph first = Paragraph.fromMarkup("plain");
		Paragraph second = Paragraph.fromMarkup("<b>bold</b> end");
		section.addChild(first);
		section.addChild(second);
		first.join(second);
		assertEquals(2, section.getChildCount());
		assertEquals("plain<b>bold</b> end", first.getAsMarkup(false));
	}

	@Test
	public void blocksWithoutCaretGetPaddingOnLoad() throws Exception {
		Document doc = Document.createNew("T");
		doc.getRootSection().addChild(Table.createNew());
		doc.getRootSection().addChild(Table.createNew());
		Section root = saveAndLoad(doc).getRootSection();
		assertEquals(5, root.getChildCount());
		assertTrue(root.getChild(2) instanceof VerticalPadding);
		assertTrue(root.getChild(4) instanceof VerticalPadding);
		assertTrue(!root.getAsMarkup().contains("VerticalPadding"));
	}

	@Test
	public void tableCopiesBordersAndMergesCells() throws Exception {
		Document doc = createDocument();
		Table table = doc.getRootSection().getFirstGrandchildOfType(Table.class);
		table.setClazz("border");
		assertEquals("+---+---+\r\n| a | b |\r\n+---+---+\r\n| c | d |\r\n+---+---+", text(table));
		doc.createUmanager(null);
		// Row 1 still starts a cell in column 1, so the column stays.
		table.mergeRight(table.getCellAt(0, 0));
		assertTrue(table.getCellAt(1, 0) == table.getCellAt(0, 0));
		// In a one-row table the absorbed column is deleted, and undo brings both back.
		Table line = new Table();
		line.addCell(0, 0, Cell.createNew("e"));
		line.addCell(1, 0, Cell.createNew("f"));
		doc.getRootSection().addChild(line);
		line.mergeRight(line.getCellAt(0, 0));
		assertEquals(1, line.getCols());
		doc.undo();
		assertEquals(1, line.getCellAt(0, 0).getColSpan());
		assertEquals("f", text(line.getCellAt(1, 0)));
	}

	/**
	 * Replace, where a match ends its paragraph, with nothing and with text that joins the word
	 * before the match.
	 */
	@Test
	public void replaceAtParagraphEnd() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		Document doc = Document.createNew("T");
		Section root = doc.getRootSection();
		root.addChild(Paragraph.createNormalParagraph("herons wade quietly"));
		root.addChild(Paragraph.createNormalParagraph("sparrow nests counted"));
		RichView view = new RichView();
		SwingUtilities.invokeAndWait(() -> {
			view.setDocument(doc);
			FindReplaceDialog dialog = FindReplaceDialog.createDialog(view, true);
			find(dialog.getContentPane(), JTextField.class).setText(" counted");
			dialog.new ReplaceVisitor().visitDocument(doc);
			find(dialog.getContentPane(), JTextField.class).setText("etly");
			find(dialog.getContentPane(), RichField.class).setParagraph(Paragraph.fromMarkup("et"));
			dialog.new ReplaceVisitor().visitDocument(doc);
			dialog.dispose();
		});
		assertEquals("herons wade quiet", ((Paragraph) root.getChild(1)).getText());
		assertEquals("sparrow nests", ((Paragraph) root.getChild(2)).getText());
	}
}
