package org.jallerex.richDoc.drawing.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Add Bitmap with a PDF file: its first page becomes a metafile box of the drawing, kept in the
 * saved document.
 */
public class PdfImporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstPageBecomesAMetafileBoxOfItsDrawnExtent() throws Exception {
		// A small, uncompressed page of twenty bars: 99 by 30 points from (100, 200).
		File file = folder.newFile("figure.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
				for (int i = 0; i < 20; i++) {
					content.addRect(100 + 5 * i, 200, 4, 30);
					content.fill();
				}
			}
			doc.save(file, CompressParameters.NO_COMPRESSION);
		}
		MetafileBox box = new PdfImporter(file).createBox();
		Rectangle bbox = box.getBoundingBox();
		// page coordinates with the y axis pointing down
		assertEquals("{(100.0, -230.0); (99.0, 30.0)}", bbox.toString());

		Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		doc.getRootSection().getFirstGrandchildOfType(Drawing.class).addChild(box);
		File saved = folder.newFile("note.xml");
		doc.save(new WriteXmlContext(saved, true));
		MetafileBox loaded = Document.load(new DocumentBuildContext(saved)).getRootSection()
				.getFirstGrandchildOfType(Drawing.class).getFirstGrandchildOfType(MetafileBox.class);
		assertEquals(bbox.toString(), loaded.getBoundingBox().toString());
		assertArrayEquals(box.getData(), loaded.getData());
	}
}
