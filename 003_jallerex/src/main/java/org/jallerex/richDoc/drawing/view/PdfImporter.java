/*
 * Converts the first page of a PDF file into a MetafileBox. The page is painted into a
 * BinaryFileGraphics, which records commands through a deflate stream into memory and tracks their
 * bounding box. The bytes, that box and a scale of 0.1 form the box.
 */
package org.jallerex.richDoc.drawing.view;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.jallerex.pdfReader.PdfContentStreamPlayback;
import org.jallerex.pdfReader.PdfReader;
import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.printing.BinaryFileGraphics;

public class PdfImporter {
	private File file;

	public PdfImporter(File file) {
		this.file = file;
	}
	
	public MetafileBox createBox() throws IOException {
		PdfReader reader = null;
		DeflaterOutputStream zout = null;
		try {
			reader = new PdfReader( file );
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			zout = new DeflaterOutputStream( bout );
			BinaryFileGraphics bg = new BinaryFileGraphics(zout, null, null, null, BinaryFileGraphics.ZERO_FORMAT).setCalculateBB(true);
			// only the first page is imported
			PdfContentStreamPlayback pb = new PdfContentStreamPlayback(bg, 
					reader, reader.getPage(0) );
			// Zero offset and scale 1 keep the recorded coordinates in page units.
			pb.paintPage(Vector.ZERO, 1);
			Rectangle bbox = bg.getBoundingBox();
			bg.dispose();
			// The deflater must be closed before toByteArray, or the last compressed data is
			// missing from the buffer.
			zout.close();
			return new MetafileBox( bout.toByteArray(), bbox, 0.1);
		}
		finally {
			// Also releases both resources when a step above throws.
			if( zout != null )
				zout.close();
			if( reader != null )
				reader.close();
		}
	}

}
