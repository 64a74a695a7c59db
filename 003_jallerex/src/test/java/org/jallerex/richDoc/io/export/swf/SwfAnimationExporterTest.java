package org.jallerex.richDoc.io.export.swf;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.style.StyleFileChain;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwfAnimationExporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 50 ms at 30 frames a second give the frames at 0 and 33 ms; without looping the first of
	 * them also gets the replay button.
	 */
	@Test
	public void writesHeaderAndFrames() throws Exception {
		Document doc = Document.fromMarkup("<document><section><drawing><shape closed=\"true\"><start x=\"0\" y=\"0\"/>"
				+ "<lineTo x=\"40\" y=\"0\"/><lineTo x=\"40\" y=\"20\"/></shape></drawing></section></document>");
		Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
		File file = folder.newFile("anim.swf");
		new SwfAnimationExporter(file, 50, drawing, Color.WHITE, new StyleFileChain(RichView.class), true, false).export();

		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("FWS", new String(data, 0, 3, StandardCharsets.US_ASCII));
		assertEquals(data.length, ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// The frame rate and count follow the bounds, whose first 5 bits give the bits per value.
		int position = 8 + (5 + 4 * ((data[8] & 0xff) >> 3) + 7) / 8;
		assertEquals(30, data[position + 1]);
		assertEquals(2, ByteBuffer.wrap(data, position + 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
	}
}
