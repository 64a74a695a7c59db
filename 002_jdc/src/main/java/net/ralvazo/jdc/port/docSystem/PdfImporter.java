/*
 * Turns an EPS file into a MetafileBox. Ghostscript first makes a PDF; its first page is replayed
 * into a binary graphics recorder, and the result is stored as a zip in a temporary cache beside a
 * bounding-box file. convert returns null when no Ghostscript path is known. Otherwise it calls
 * createPrnFile, which either reuses the cached zip or rebuilds it through createPdfFile.
 * createPrnFile sets bbox as a side effect, and convert then passes that value on.
 */
package net.ralvazo.jdc.port.docSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jallerex.pdfReader.PdfContentStreamPlayback;
import org.jallerex.pdfReader.PdfReader;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.richDoc.io.imPort.latex.EpsImporter;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.printing.BinaryFileGraphics;
import org.jallerex.utils.printing.WriteFileJob;

public class PdfImporter {
	private File epsFile;
	private String gsPath;
	private Rectangle bbox;
	/**
	 * Multiplied into the MetafileBox scale factor in convert.
	 */
	private float scale;

	/**
	 * Creates a converter of the given EPS file into a drawing element, using
	 * Ghostscript for the conversion.
	 */
	public PdfImporter(File epsPath, float scale) {
		this.epsFile = epsPath;
		this.gsPath = EpsImporter.getGsPath();
		this.scale = scale;
	}

	public IDrawingElement convert() throws IOException {
		if (gsPath == null) {
			return null;
		}
		File prn = createPrnFile();
		byte[] data = IOUtils.loadBinaryFile(prn);
		// The caller's scale is divided by 12: a scale of 2 gives 1/6.
		return new MetafileBox(data, bbox, 1d / 12 * scale);
	}

	private File createPrnFile() throws IOException {
		File prn = PathUtils.createFileAlias(
				new File(IOUtils.getTempDir() + "/dyn/pdfImport"), PathUtils
						.changeExtension(epsFile, "prn.zip"));
		File bboxFile = PathUtils.changeExtension(prn, "bbox");
		// The cache is reused only when both files are non-empty and the zip is newer than the
		// EPS; editing the EPS forces reconversion.
		if (prn.isFile() && bboxFile.isFile() && prn.length() > 0
				&& bboxFile.length() > 0
				&& prn.lastModified() > epsFile.lastModified()) {
			FileInputStream bboxInput = null;
			try {
				bboxInput = new FileInputStream(bboxFile);
				bbox = Rectangle.parse(bboxInput);
			} finally {
				if (bboxInput != null) {
					bboxInput.close();
				}
			}
			return prn;
		}

		File pdf = null;
		PdfReader reader = null;
		ZipOutputStreamFactory out = null;
		IOUtils.mkdirs(prn);
		// Opening truncates the bbox file before conversion, so a failed conversion leaves it
		// empty and the next call rebuilds the zip.
		FileOutputStream bboxStream = new FileOutputStream(bboxFile);
		try {
			pdf = createPdfFile();
			reader = new PdfReader(pdf);
			out = new ZipOutputStreamFactory(prn);
			// The recorded drawing goes in entry '1'; images collected during playback go in
			// entries named after their id plus .png.
			OutputStream stream = out.createFile("1");
			BinaryFileGraphics bg = new BinaryFileGraphics(stream, null, null,
					null, BinaryFileGraphics.ZERO_FORMAT).setCalculateBB(true);
			PdfContentStreamPlayback pb = new PdfContentStreamPlayback(bg,
					reader, reader.getPage(0));

			pb.paintPage(Vector.ZERO, 1);
			bbox = bg.getBoundingBox();
			bg.dispose();
			out.closeStream(stream);
			// A null bounding box writes nothing, which leaves the bbox file empty and disables
			// the cache for this EPS.
			if (bbox != null) {
				bbox.write(bboxStream);
			}
			for (String id : bg.getPendingWrites().keySet()) {
				OutputStream s = out.createFile(id + ".png");
				bg.getPendingWrites().get(id).writeFile(s);
				out.closeStream(s);
			}
		} finally {
			if (bboxStream != null) {
				bboxStream.close();
			}
			if (out != null) {
				out.close();
			}
			if (reader != null) {
				reader.close();
			}
			// The intermediate PDF is deleted whether conversion succeeded or not.
			if (pdf != null) {
				pdf.delete();
			}
		}
		return prn;
	}

	private File createPdfFile() throws IOException {
		File tempFile = IOUtils.getTempFile();
		// -dEPSCrop crops the page to the EPS bounding box, and pdfwrite writes the PDF into the
		// temporary file.
		Process process = Runtime.getRuntime().exec(
				new String[] { gsPath, "-q", "-dEPSCrop", "-dSAFER",
						"-dBATCH", "-dNOPAUSE", "-sDEVICE=pdfwrite",
						"-sOutputFile=" + tempFile.getAbsolutePath(),
						epsFile.getAbsolutePath() });
		LoggerUtils.fine(getClass(), "waiting for ghostview");
		// createPrnFile opens the PDF as soon as this method returns, so the PDF must be complete
		// by then.
		Concurrents.echoStreams(process, true);
		return tempFile;
	}
}
