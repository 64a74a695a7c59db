/*
 * Renders EPS files to PNG by running GhostScript, then wraps the result as a bitmap box scaled to
 * display size. Conversions are cached in a temp directory: a static table maps each EPS file to
 * its generated image id and pixel size, is loaded from epsConverter.xml on first use, and is
 * written back by a shutdown hook. The GhostScript path comes from that file, from the options
 * cache, or from a dialog asking the user. convert rejects files outside the root file's directory
 * and attaches the deflated EPS bytes so the source travels with the box.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.model.EpsImageSourceInfo;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpsImporter {

	/**
	 * One rendered image: id names the file <temp>/<id>.png, and width and height are its pixel
	 * size at DPI.
	 */
	private static class CacheEntry {
		String id;
		int width;
		int height;

		public CacheEntry(String id, int width, int height) {
			super();
			this.id = id;
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Shared by all instances; while it is null, convert returns null.
	 */
	private static String gsPath;
	private File rootFile;

	/**
	 * Null until getCache first loads it.
	 */
	private static Hashtable<File, CacheEntry> table;

	public static final int DPI = 450;
	public static final int DISPLAY_DPI = 96;
	/**
	 * 96 / 450, about 0.2133, turning pixels rendered at 450 dpi into display pixels.
	 */
	public static final double SCALE = DISPLAY_DPI / (double) DPI;

	public EpsImporter(File rootFile) {
		this.rootFile = rootFile;
		// Creates the cache directory so GhostScript and saveTable can write into it.
		new File(getTempPath()).mkdirs();
	}

	/**
	 * converts an eps-file into a png bitmap box
	 * 
	 * epsfxsize and epsfysize are denoted in points (1 point = 1/72 inch);
	 * epsfxsize takes precedence over epsfysize
	 * 
	 * the converted png is cached and only created if it does not exist yet
	 */
	public BitmapBox convert(String fileName, double epsfxsize, double epsfysize, Float scale) {
		try {
			// Called first for its side effect of loading the table and gsPath.
			getCache();

			if (gsPath == null)
				return null;

			String epsFilePath = rootFile.getParent() + "/" + fileName;

			File epsFile = new File(epsFilePath);

			// Canonical paths are compared, so names with "../" or links that lead out of the
			// directory are rejected.
			if (!isInside(rootFile.getAbsoluteFile().getParentFile(), epsFile)) {
				return null;
			}

			if (!epsFile.isFile()) {
				return null;
			}
			CacheEntry cacheEntry = getCache().get(epsFile);

			// Renders again when there is no entry or when the cached PNG has been deleted.
			if (cacheEntry == null || !new File(getTempPath() + cacheEntry.id + ".png").isFile()) {

				LoggerUtils.fine(getClass(), "file " + fileName + " does not exist.");

				String id = StringUtils.createUniqueToken();
				String path = getTempPath() + id + ".png";

				LoggerUtils.fine(getClass(), "running ghostview");

				// -dEPSCrop crops to the bounding box, -r sets the resolution, and png16m writes
				// 24-bit colour.
				Process process = new ProcessBuilder(new String[] { gsPath, "-q", "-dEPSCrop", "-r" + DPI, "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=png16m", "-sOutputFile=" + path, epsFilePath }).redirectErrorStream(true).start();

				LoggerUtils.fine(getClass(), "waiting for ghostview");

				// Drains the merged output so the process cannot block on a full pipe before
				// waitFor returns.
				IOUtils.loadBinaryFile(process.getInputStream());
				process.waitFor();

				LoggerUtils.fine(getClass(), "reading image");

				BufferedImage bitmap = ImageIO.read(new File(path));

				// The pixel size is recorded from the fresh render and reused on later cache hits.
				cacheEntry = new CacheEntry(id, bitmap.getWidth(), bitmap.getHeight());
				getCache().put(epsFile, cacheEntry);

				LoggerUtils.fine(getClass(), "transparenting image");

				// Turns white pixels transparent before the image is written back over the same
				// file.
				bitmap = BitmapUtils.argbCopy(bitmap, Color.WHITE, new Color(0, 0, 0, 0));

				LoggerUtils.fine(getClass(), "writing image");

				ImageIO.write(bitmap, "png", new File(path));
				LoggerUtils.fine(getClass(), "image converted");
			}

			String path = getTempPath() + cacheEntry.id + ".png";

			LoggerUtils.fine(getClass(), "reading image data: " + fileName);

			byte[] bitmapData = IOUtils.loadBinaryFile(path);

			BitmapBox box = BitmapBox.createNew(bitmapData);

			double boxScale;
			// Example: a 900 px wide render is 900 / 450 * 72 = 144 pt, so epsfxsize 72 gives 72 /
			// 144 * 0.2133, about 0.107.
			if (epsfxsize != 0) {
				double currentWidth = cacheEntry.width / (double) DPI * 72; /* width in points */
				boxScale = epsfxsize / currentWidth * SCALE;
			} else if (epsfysize != 0) {
				double currentHeight = cacheEntry.height / (double) DPI * 72; /* height in points */
				boxScale = epsfysize / currentHeight * SCALE;
			} else
				// scale for 96dpi
				boxScale = SCALE;

			// An explicit scale multiplies whatever scale was derived above.
			if (scale != null) {
				boxScale *= scale;
			}
			box.setScaleX(boxScale);

			byte[] epsData = createEpsData(epsFilePath);

			if (epsData != null)
				box.setSourceInfo(new EpsImageSourceInfo(fileName, epsfxsize, epsfysize, epsData));

			return box;

		} catch (Exception e) {
			// Any failure, including an image that cannot be read, yields null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The separator is appended so that "/a/bc" is not taken to be inside "/a/b"; a null base
	 * directory means nothing is inside.
	 */
	private static boolean isInside(File baseDir, File file) throws IOException {
		if (baseDir == null)
			return false;
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Deflates the whole EPS file into memory, returning null if the file is gone; I/O errors are
	 * rethrown wrapped and caught by convert.
	 */
	private byte[] createEpsData(String epsFilePath) {
		try {
			if (!new File(epsFilePath).isFile())
				return null;
			LoggerUtils.fine(getClass(), "packing eps data");
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(byteStream);
			IOUtils.saveBinaryFile(deflater, epsFilePath);
			// Closing finishes the deflate stream, so the bytes are complete before toByteArray.
			deflater.close();
			LoggerUtils.fine(getClass(), "done");
			return byteStream.toByteArray();
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	private static Hashtable<File, CacheEntry> getCache() {
		if (table == null) {
			loadTable();
		}
		return table;
	}

	private static final String getTempPath() {
		return IOUtils.getTempFilePath("epsConverter") + "/";
	}

	private static final String getConfigPath() {
		return getTempPath() + "epsConverter.xml";
	}

	private static void saveTable() throws IOException {
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new FileWriter(getConfigPath())));
			writer.writeStartElement("table");
			for (Map.Entry<File, CacheEntry> entry : table.entrySet()) {
				writer.writeElement("entry", "fileName", entry.getKey().getPath(), "id", entry.getValue().id, "width", String.valueOf(entry.getValue().width), "height", String.valueOf(entry.getValue().height));
			}
			writer.writeEndElement("table");
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Registers the save hook before reading, so even an empty or partly read table is saved at
	 * exit. A parse error, such as a non-numeric width, is printed and leaves the entries read so
	 * far. If the file gives no gsPath, getGsPath supplies one.
	 */
	private static Hashtable<File, CacheEntry> loadTable() {
		try {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						saveTable();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			String path = getConfigPath();
			table = new Hashtable<File, CacheEntry>();
			if (new File(path).isFile()) {
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				parser.parse(path, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						if (qName.equals("entry")) {
							table.put(new File(attributes.getValue("fileName")), new CacheEntry(attributes.getValue("id"), Integer.parseInt(attributes.getValue("width")), Integer.parseInt(attributes.getValue("height"))));
						} else if (qName.equals("gsPath")) {
							gsPath = attributes.getValue("value");
						}
					}
				});
			}
			if (gsPath == null)
				gsPath = getGsPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Tries the current value, then the options cache, and accepts each only if the file exists;
	 * otherwise it asks the user. A cancelled dialog returns null, which makes convert return
	 * null.
	 */
	public static String getGsPath() {
		if (gsPath != null && new File(gsPath).isFile())
			return gsPath;
		gsPath = OptionsCache.get(EpsImporter.class, "gsPath");
		if (gsPath != null && new File(gsPath).isFile())
			return gsPath;
		gsPath = JOptionPane.showInputDialog(null, "Please enter path to GhostScript (gs or gswin32c.exe):", "gswin32c.exe");

		OptionsCache.put(EpsImporter.class, "gsPath", gsPath);
		return gsPath;
	}

}
