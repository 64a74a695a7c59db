/*
 * Copies a PDF file object by object, renumbers the objects consecutively from 1, and writes them
 * out with a new cross-reference table and trailer; a ".ps" input is first converted to PDF by an
 * external Ghostscript process. run() drives the whole pass: it writes the header, reads every
 * object into newObjects and indexToObject, calls the manipulateFile hook, builds
 * translationTable, writes each object while recording its byte offset in xref, and finally writes
 * the xref table and the trailer. Subclasses change the output through manipulateObject,
 * manipulateFile and getGsPath, and can add objects with createNewDict. outputXref must run before
 * outputTrailer, because the trailer prints the xrefPos it sets.
 */
package org.jallerex.pdfReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.concurrent.GaugeTimer;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.progress.ProgressRunable;
import org.jallerex.utils.io.CountingOutputStream;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;

// works like a pdf filter
public class ManipulatePdfFile {

	protected CountingOutputStream outStream;
	protected long xrefPos;
	protected ArrayList<Long> xref;
	protected IndirectObject pages;
	protected int[] oldPages;
	protected PdfReader reader;
	protected Map<Integer, Rectangle> pageSizes;
	protected File inFile;
	protected File outFile;
	protected PdfReference rootRef = null;
	protected PdfReference infoRef = null;

	protected void outputTrailer() throws IOException {
		// /Size counts entry 0, the free-list head, as well, so writing 5 objects gives "/Size 6".
		write("trailer\n<<\n" + "/Size " + (xref.size() + 1) + "\n");
		write("/Root " + rootRef.toPdfString() + "\n");
		if (infoRef != null)
			write("/Info " + infoRef.toPdfString() + "\n");
		write(">>\nstartxref\n" + xrefPos + "\n" + "%%EOF\n");
	}

	protected void outputXref(ArrayList<Long> xref) throws IOException {
		// Remembers the byte offset of the "xref" keyword, which outputTrailer prints after
		// startxref.
		xrefPos = outStream.getPosition();

		StringBuffer pdf = new StringBuffer(128);

		// the xref table starts with object index 0 and the
		// free-list which we ignore.
		pdf.append("xref\n" + "0 " + (xref.size() + 1) + "\n"
				+ "0000000000 65535 f \n");
		// where each of the following lines is 20 chars long.
		for (long p : xref) {
			String x = String.valueOf(p);
			String padding = "0000000000";
			// Left-pads the offset to ten digits, so 1234 becomes "0000001234" and each entry line
			// is exactly 20 bytes long.
			String loc = padding.substring(x.length()) + x;
			pdf = pdf.append(loc + " " + "00000 n " + "\n");
		}
		write(pdf.toString());
	}

	protected void outputHeader() throws IOException {
		write("%PDF-" + getPDFVersionString() + "\n");
		// A comment line of four bytes above 127 directly after the version line, which by PDF
		// convention marks the file as binary.
		write('%', /* PDF ID */0xaa, 0xab, 0xac, 0xad, '\n');

	}

	protected void write(int... bytes) throws IOException {
		// Only the low 8 bits of each int are written.
		for (int b : bytes)
			outStream.write((byte) b);
	}

	protected String getPDFVersionString() {
		return "1.4";
	}



	protected void write(String str) throws IOException {
		// ISO-8859-1 gives one byte per character below 256, so the counted stream position stays
		// in step with the PDF text.
		outStream.write(StringUtils.getBytes(str, charset));
	}

	public ManipulatePdfFile setInFile(File inFile) {
		this.inFile = inFile;
		return this;
	}

	public ManipulatePdfFile setOutFile(File outFile) {
		this.outFile = outFile;
		return this;
	}

	protected static final Charset charset = Charset.forName("iso-8859-1");

	public void run() throws IOException {
		try {
			// The converted PDF replaces inFile before the reader opens it.
			if ("ps".equals(PathUtils.getExtension(inFile)))
				psToPdf();
			/* input */

			reader = new PdfReader(inFile);

			/* Output */
			oldPages = reader.getPageIndexes();

			IOUtils.mkdirs(outFile);
			// The counting wrapper supplies the byte offsets that go into xref and xrefPos.
			outStream = new CountingOutputStream(new BufferedOutputStream(
					new FileOutputStream(outFile)));

			outputHeader();

			xref = new ArrayList<Long>();

			PdfDictionary trailer = reader.getTrailer();
			// Both are kept as references so they can be renumbered later; infoRef may be null,
			// and every later use checks for that.
			rootRef = (PdfReference) trailer.get("/Root");
			infoRef = (PdfReference) trailer.get("/Info");

			// -----------------------------------
			// 1. Read all objects
			// -----------------------------------
			// We just read the pdf file, rewrite, and write a new one.
			ProgressDialog.doLengthyOperationDlg(null, "Reading objects",
					new ProgressRunable<IOException>() {

						public void run(ProgressDialog dialog)
								throws IOException {
							GaugeTimer tm = new GaugeTimer(100);
							// Index 0 is the free-list head; an object with offset 0 has no
							// location in the file and is skipped.
							for (int i = 1; i < reader.getObjectCount(); i++) {
								int offset = reader.getObjectOffset(i);
								if (offset != 0) {
									IndirectObject object = reader.getObject(i);
									if (object == null) {
										System.err
												.println("Failed to parse object #"
														+ i);
									} else {
										manipulateObject(object);

										if (tm.expired()) {
											dialog.setSubTitle("Objects read: "
													+ i);
											dialog.setProgress(i);
										}
										if (object != null) {
											// newObjects keeps the read order, and that order
											// decides the new numbers; indexToObject allows lookup
											// by old number.
											indexToObject.put(i, object);
											newObjects.add(object);
										}
									}

								}
							}

						}
					}, reader.getValidObjects());

			// The catalog is looked up by its old number, before renumbering, so that
			// manipulateFile can work on it.
			root = indexToObject.get(rootRef.getIndex());	

			manipulateFile();

			// -----------------------------------
			// 2. Renumber the objects
			// -----------------------------------

			// this is just a translation table between the old and the new
			// indexes.

			for (int i = 0; i < newObjects.size(); i++) {
				IndirectObject o = newObjects.get(i);
				// New number = list position + 1; for example, an old object 17 that stands third
				// in newObjects becomes object 3, and dictionaries from createNewDict get numbered
				// the same way.
				translationTable.put(o.getIndex(), i + 1);
			}

			// -----------------------------------
			// 3. Write the file
			// -----------------------------------

			for (IndirectObject o : newObjects) {
				// The offset is taken before the object is written, so it points at the object's
				// start.
				xref.add(outStream.getPosition());
				o.translate(translationTable);
				o.write(outStream);
			}

			// The trailer's references are not part of any object, so they must be translated
			// separately.
			rootRef.translate(translationTable);
			if (infoRef != null)
				infoRef.translate(translationTable);

			outputXref(xref);

			outputTrailer();

		} finally {
			// Both streams are closed even when parsing or writing throws.
			if (outStream != null)
				outStream.close();
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Called once for each successfully parsed object, in index order, before the object is
	 * stored; the default does nothing.
	 */
	protected void manipulateObject(IndirectObject object) {

	}

	/**
	 * Runs after all objects are read and root is set, but before renumbering, so anything added
	 * to newObjects here is written too.
	 */
	protected void manipulateFile() throws IOException {

	}

	private void psToPdf() throws IOException {
		File pdf = PathUtils.changeExtension(inFile, "pdf");
		Process process = Runtime.getRuntime().exec(
				new String[] { this.getGsPath(), "-q", "-dSAFER", "-dBATCH",
						"-dNOPAUSE", "-sDEVICE=pdfwrite",
						"-sOutputFile=" + pdf.getAbsolutePath(),
						inFile.getAbsolutePath() });
		Concurrents.echoStreams(process, true);
		inFile = pdf;
	}

	protected String getGsPath() {
		return null;
	}

	protected IndirectObject createNewDict() {
		// The temporary index comes from count, which starts at 100000000 and grows by one per
		// call; renumbering replaces it with the object's position.
		IndirectObject dict = new IndirectObject(count++, new PdfDictionary());
		newObjects.add(dict);
		return dict;
	}

	// old indexes to new indexes.
	protected Hashtable<Integer, Integer> translationTable = new Hashtable<Integer, Integer>();
	protected ArrayList<IndirectObject> newObjects = new ArrayList<IndirectObject>();
	protected Hashtable<Integer, IndirectObject> indexToObject = new Hashtable<Integer, IndirectObject>();
	protected int count = 100000000;

	protected IndirectObject root;
}
