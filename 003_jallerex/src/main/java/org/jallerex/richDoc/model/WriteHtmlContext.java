/*
 * Holds the state of one HTML export. That state includes the XmlWriter, which is either passed
 * in, opened on a file name, or created lazily from an output stream factory by createHtmlWriter
 * and released by closeHtmlWriter. It also holds header options, queued anchors, deferred jobs, a
 * table of generated images deduplicated by their bytes, and CHM link prefixes. Elements call
 * writeAnchorStart and writeAnchorEnd around their text, register their images through
 * registerGeneratedImage, and read flags such as print, hidden classes and image support. When no
 * writer was passed in, createHtmlWriter must run before maybeWriteHeader or any other writing.
 * Settings that shape the writer must be set before that call.
 */
package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Anim3DBox;
import org.jallerex.richDoc.drawing.model.AnimationOutputFormat;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class WriteHtmlContext {
	protected XmlWriter writer;
	private RichView richView;
	private boolean writeHeader = true;
	private boolean writeXmlHeader = false;
	private IOutputStreamFactory factory;
	private ArrayList<Runnable> pendingJobs = new ArrayList<Runnable>();
	private boolean print;
	private LinkedList<String> anchorQueue = new LinkedList<String>();
	/**
	 * Empty by default, so isHiddenClass returns false until setHiddenClasses is called.
	 */
	private Set<String> hiddenClasses = Collections.emptySet();
	/**
	 * Maps each ImageInfo to itself, so an image with equal bytes can be looked up to find the
	 * instance registered first.
	 */
	private Hashtable<ImageInfo, ImageInfo> generatedImages = new Hashtable<ImageInfo, ImageInfo>();
	private HashMap<Object, Object> userValues = new HashMap<Object, Object>();
	private boolean imageSupport = true;
	private String localName;
	private int inlineMathCorrection = -1;
	private OutputStream htmlStream;

	public int getInlineMathCorrection() {
		return inlineMathCorrection;
	}

	public void setInlineMathCorrection(int inlineMathCorrection) {
		this.inlineMathCorrection = inlineMathCorrection;
	}

	/**
	 * Describes one generated image: its name, size, hyperlink regions keyed by rectangle, ascent,
	 * encoded bytes and alt text. equals and hashCode use only the data bytes, so two images with
	 * identical bytes match regardless of their names.
	 */
	public static class ImageInfo {
		private String imageName;
		private Dimension dim;
		private Hashtable<Rectangle, IHtmlRefProvider> hyperlinks;
		private int ascent;
		private String mapName;
		private byte[] data;
		private String altString;

		public ImageInfo(String imageName, Dimension dim,
				Hashtable<Rectangle, IHtmlRefProvider> hyperlinks, int ascent, byte[] data,
				String altString) {
			this.imageName = imageName;
			this.dim = dim;
			this.hyperlinks = hyperlinks;
			this.ascent = ascent;
			this.data = data;
			this.altString = altString;
		}

		public String getAltString() {
			return altString;
		}

		public byte[] getData() {
			return data;
		}

		public void setDim(Dimension dim) {
			this.dim = dim;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public final int getAscent() {
			return ascent;
		}

		public final Dimension getDim() {
			return dim;
		}

		public final Hashtable<Rectangle, IHtmlRefProvider> getHyperlinks() {
			return hyperlinks;
		}

		public final String getImageName() {
			return imageName;
		}

		/**
		 * A unique map name is created on the first call and then reused: "M" followed by an
		 * escaped unique token.
		 */
		public String getMapName() {
			if (mapName == null) {
				mapName = "M" + UrlUtils.urlEscape(StringUtils.createStrictUniqueToken());
			}
			return mapName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ImageInfo)) {
				return false;
			}
			ImageInfo peer = (ImageInfo) obj;
			return Arrays.equals(data, peer.data);
		}

		@Override
		public int hashCode() {
			// Hashes a slice of the data that starts near the middle. For 100 bytes, start =
			// max(0, 50 - 5) = 45 and count = max(10, 100 - 45) = 55, which covers indices 45 to
			// 99. Changing the data changes the hash, so a registered entry must be removed and
			// re-inserted around setData.
			int length = 10;
			int half = data.length / 2;
			int start = Math.max(0, half - length / 2);
			return ArrayUtils.hashCode(data, start, Math.max(length, data.length - start));
		}

	}

	/**
	 * When an image with equal bytes is already registered, that instance is returned so callers
	 * reuse its name. Otherwise the new info is stored and returned. Null passes straight through.
	 */
	public ImageInfo registerGeneratedImage(ImageInfo info) {
		if (info != null) {
			ImageInfo existingInfo = generatedImages.get(info);
			if (existingInfo != null) {
				return existingInfo;
			}
			generatedImages.put(info, info);
		}
		return info;
	}

	/**
	 * Decodes every image, computes one horizontal crop range common to all of them, then crops
	 * each image to that range and re-encodes it as PNG, so all images end up the same width while
	 * keeping their heights. Each entry is removed from generatedImages before its data changes
	 * and put back afterwards, because its hash depends on the bytes.
	 */
	public void doPadding(Collection<ImageInfo> infos) {
		try {
			ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
			for (ImageInfo info : infos) {
				images.add(ImageIO.read(new ByteArrayInputStream(info.getData())));
			}
			IntRange range = BitmapUtils.getHorizontalCropRange(images
					.toArray(new BufferedImage[images.size()]));
			// i pairs each info with the image decoded for it in the first loop, relying on the
			// same iteration order in both loops.
			int i = 0;
			for (ImageInfo info : infos) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				ImageIO.write(
						images.get(i).getSubimage(range.getFrom(), 0, range.getWidth(),
								images.get(i).getHeight()), "png", stream);
				generatedImages.remove(info);
				info.setData(stream.toByteArray());
				generatedImages.put(info, info);
				info.setDim(new Dimension(range.getWidth(), info.getDim().height));
				i++;
			}
		} catch (IOException e) {
			Exceptions.wrap(e);
		}
	}

	/**
	 * addFirst places the newest anchor at the front, so writeAnchorStart writes it as the
	 * outermost a element.
	 */
	public void enqueueAnchor(String anchor) {
		anchorQueue.addFirst(anchor);
	}

	/**
	 * Opens one nested a element per queued anchor, then clears the queue so each anchor is
	 * written only once. Returns the count for writeAnchorEnd; an empty queue returns 0, so
	 * nothing is closed.
	 */
	public int writeAnchorStart() {
		if (anchorQueue.isEmpty()) {
			return 0;
		}
		for (String anchor : anchorQueue) {
			writer.writeStartElement("a", XmlContentType.MIXED,
					new String[] { "name", UrlUtils.letterEscape(anchor),
					"class", "id" });
		}
		int size = anchorQueue.size();
		anchorQueue.clear();
		return size;
	}

	public void writeAnchorEnd(int queueSize) {
		for (int i = 0; i < queueSize; i++) {
			writer.writeEndElement("a");
		}
	}

	/**
	 * The writer stays null here; createHtmlWriter later opens the file localName through the
	 * factory.
	 */
	public WriteHtmlContext(String localName, RichView richView, IOutputStreamFactory factory) throws IOException {
		this.localName = localName;
		this.richView = richView;
		this.factory = factory;
	}

	/**
	 * Writes straight to the named file in UTF-8 with image support turned off; no factory or
	 * local name is set.
	 */
	public WriteHtmlContext(String fileName, RichView richView) throws IOException {
		this.writer = null;
		this.richView = richView;
		this.writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
				new FileOutputStream(fileName)), StringUtils.UTF8)), false, false);
		setImageSupport(false);
	}

	public WriteHtmlContext(XmlWriter writer) throws IOException {
		this.writer = writer;
		setImageSupport(false);
	}

	public WriteHtmlContext(XmlWriter writer, IOutputStreamFactory factory, RichView richView)
	throws IOException {
		this.writer = writer;
		this.factory = factory;
		this.richView = richView;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public void setHiddenClasses(Set<String> hiddenClasses) {
		this.hiddenClasses = hiddenClasses;
	}

	private Charset charset = StringUtils.UTF8;
	private boolean format = false;
	private Color backColor;
	private boolean simpleFlashMode;
	private boolean noninteractiveFlashMode;

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 * A writer is created only when none exists. It uses localName and the factory together with
	 * the current charset, writeXmlHeader and format, so setCharset, setWriteHeader and setFormat
	 * take effect only if called first.
	 */
	public XmlWriter createHtmlWriter() throws IOException {
		if (writer == null) {
			htmlStream = factory.createFile(localName);
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(htmlStream, charset)),
					true, writeXmlHeader);
			writer.setFormat(format);
		}
		return writer;
	}

	/**
	 * A writer not opened through the factory (htmlStream is null) is closed directly; a factory
	 * stream is flushed and handed back to the factory to close. The writer is reset to null, so
	 * the next createHtmlWriter opens a new one.
	 */
	public void closeHtmlWriter() throws IOException {
		if (htmlStream == null) {
			writer.close();
		} else {
			writer.flush();
			factory.closeStream(htmlStream);
		}
		writer = null;
	}

	/**
	 * Runs the jobs in the order they were added, then empties the list.
	 */
	public void runPendingJobs() {
		for (Runnable r : getPendingJobs()) {
			r.run();
		}
		getPendingJobs().clear();
	}

	public String getLocalName() {
		return localName;
	}

	public final IOutputStreamFactory getFactory() {
		return factory;
	}

	public final ArrayList<Runnable> getPendingJobs() {
		return pendingJobs;
	}

	public final RichView getRichView() {
		return richView;
	}

	public final XmlWriter getWriter() {
		return writer;
	}

	public final boolean isPrint() {
		return print;
	}

	public boolean isHiddenClass(String clazz) {
		return hiddenClasses.contains(clazz);
	}

	public void setImageSupport(boolean imageSupport) {
		this.imageSupport = imageSupport;
	}

	public boolean hasImageSupport() {
		return imageSupport;
	}

	public boolean isWriteHeader() {
		return writeHeader;
	}

	/**
	 * The one-argument form ties the XML declaration to the opposite of the HTML header: a full
	 * page gets no XML declaration, while a fragment gets one.
	 */
	public void setWriteHeader(boolean writeHeader) {
		this.writeHeader = writeHeader;
		this.writeXmlHeader = !writeHeader;
	}

	public void setWriteHeader(boolean writeHeader, boolean writeXmlHeader) {
		this.writeHeader = writeHeader;
		this.writeXmlHeader = writeXmlHeader;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * The body preamble is always written; the head and the opening body tag are written only when
	 * the header is enabled.
	 */
	public void maybeWriteHeader(String title) {
		if (isWriteHeader()) {
			writeHtmlHeader(title);
		}
		writeBodyPreamble();
	}

	public static void writeHtmlHeader(XmlWriter writer, String title, Charset charset) {
		writeHtmlDecl(writer);
		writer.writeStartElement("head", new String[0]);
		if (title != null) {
			writer.writeElement("title", new String[] {title});
		}
		writeHeadSection(writer, charset);
		writer.writeEndElement("head");
		writer.writeStartElement("body", new String[0]);
	}

	/**
	 * Unlike the static version, this also adds the Flash and X3D script includes to the head when
	 * the document needs them.
	 */
	public void writeHtmlHeader(String title) {
		writeHtmlDecl(getWriter());
		writer.writeStartElement("head", new String[0]);
		if (title != null) {
			writer.writeElement("title", new String[] {title});
		}
		writeHeadSection();
		maybeWriteFlashJavascript();
		writer.writeEndElement("head");
		writer.writeStartElement("body", new String[0]);
	}

	public static void writeHtmlDecl(XmlWriter writer) {
		// Writes the DOCTYPE raw and leaves the html element open; maybeWriteFooter closes it.
		writer.writeRaw("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n"
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		writer.writeStartElement("html", new String[] { "xmlns",
				"http://www.w3.org/1999/xhtml", "xml:lang", "en", "lang", "en" });
	}

	protected void writeBodyPreamble() {
	}

	protected void writeHeadSection() {
		writeHeadSection(getWriter(), charset);
	}

	protected void maybeWriteFlashJavascript() {
		if (needsFlashJavascript()) {
			writeFlashJavascript(getWriter());
		}
		if (needsX3DJavascript()) {
			writeX3dJavascript(getWriter());
		}
	}

	public static void writeFlashJavascript(XmlWriter writer) {
		writer.writeElement("script", XmlContentType.VERBOSE_SYNTAX,
				new String[] { "src", "AC_OETags.js", "language", "javascript" });
		writer.writeStartElement("script", new String[] { "language", "JavaScript", "type",
		"text/javascript" });
		writer.writeComment(ResourceManager.loadTextFile("flashJavaHeadComment.txt", Drawing.class));
		writer.writeEndElement("script");
	}

	public static void writeX3dJavascript(XmlWriter writer) {
		writer.writeElement("script", XmlContentType.VERBOSE_SYNTAX,
				new String[] { "src", "displayX3d.js", "language", "javascript" });
	}

	/**
	 * Walks every content element under the root section looking for an animated Drawing whose
	 * outputFormat style is swf; swf is also passed as the default value. Without a view, document
	 * or root section the result is false.
	 */
	public boolean needsFlashJavascript() {
		Document doc = getRichView() == null ? null : getRichView().getDocument();
		if (doc == null || doc.getRootSection() == null) {
			return false;
		}
		for (IContentElement e : doc.getRootSection().getChildrenClosure(false)) {
			if (e instanceof Drawing && isSwfDrawing((Drawing) e)) {
				return true;
			}
		}
		return false;
	}

	public boolean needsX3DJavascript() {
		Document doc = getRichView() == null ? null : getRichView().getDocument();
		if (doc == null || doc.getRootSection() == null) {
			return false;
		}
		return doc.getRootSection().getFirstGrandchildOfType(
				Anim3DBox.class) != null;
	}

	private boolean isSwfDrawing(Drawing drawing) {
		return drawing.hasAnimation()
		&& drawing.getCustomStyleValue("outputFormat", AnimationOutputFormat.swf) == AnimationOutputFormat.swf;
	}

	/**
	 * The charset name is embedded in the content-type meta element, for example "text/html;
	 * charset=UTF-8".
	 */
	public static void writeHeadSection(XmlWriter writer, Charset charset) {
		writer.writeElement("meta", new String[] { "http-equiv", "content-type", "content",
				"text/html; charset=" + charset });
	}

	/**
	 * body and html are closed only when the header was written, which keeps the output balanced
	 * with maybeWriteHeader.
	 */
	public void maybeWriteFooter() {
		writeBodyTrailer();
		if (isWriteHeader()) {
			getWriter().writeEndElement("body");
			getWriter().writeEndElement("html");
		}
	}

	protected void writeBodyTrailer() {
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public void setBackgroundColor(Color backColor) {
		this.backColor = backColor;
	}

	public Color getBackColor() {
		return backColor;
	}

	public Object putUserValue(Object key, Object value) {
		return userValues.put(key, value);
	}

	public Object getUserValue(Object key) {
		return userValues.get(key);
	}

	public void setSimpleFlashMode(boolean simpleFlashMode) {
		this.simpleFlashMode = simpleFlashMode;
	}

	public boolean isSimpleFlashMode() {
		return simpleFlashMode;
	}

	public void setNoninteractiveFlashMode(boolean noninteractiveFlashMode) {
		this.noninteractiveFlashMode = noninteractiveFlashMode;
	}

	public boolean isNoninteractiveFlashMode() {
		return this.noninteractiveFlashMode;
	}

	private Hashtable<String, String> chmLinkage = new Hashtable<String, String>();
	private String imagePrefix = "";

	public String replaceChmLinkage(String url) {
		for (String prefix : chmLinkage.keySet()) {
			if (url.startsWith(prefix)) {
				return "mk:@MSITStore:" + chmLinkage.get(prefix) + "::"
				+ StringUtils.removeHead(url, prefix);
			}
		}
		return url;
	}

	/**
	 * Files that are not zip archives, and archives without chmLinkage.xml, return without adding
	 * anything. The root element must be chmLinkages, and each child must be a chmLinkage whose
	 * prefix and destination attributes are stored; any other tag throws. The archive is closed in
	 * the finally block, even if parsing fails.
	 */
	public void parseChmLinkage(File file) throws IOException {
		ZipFile rfile = null;
		try {
			if (!IOUtils.isZipFile(file)) {
				return;
			}
			rfile = new ZipFile(file);
			ZipEntry entry = rfile.getEntry("chmLinkage.xml");
			if (entry == null) {
				return;
			}
			RecursiveDescentSaxHandler.parse(rfile.getInputStream(entry),
					new ElementHandlerAdapter() {

				@Override
				public IElementHandler startChildElement(String tagName,
						Attributes attributes) {
					if ("chmLinkages".equals(tagName)) {
						return new ElementHandlerAdapter() {

							@Override
							public IElementHandler startChildElement(
									String tagName, Attributes attributes) {
								if ("chmLinkage".equals(tagName)) {
									chmLinkage.put(attributes.getValue("prefix"),
											attributes.getValue("destination"));
									return NOP;
								}
								throw unexpectedTag(tagName);
							}
						};
					}
					throw unexpectedTag(tagName);
				}
			});
		} finally {
			if (rfile != null) {
				rfile.close();
			}
		}
	}

	public String getImagePrefix() {
		return imagePrefix;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public WriteHtmlContext setImagePrefix(String imagePrefix) {
		this.imagePrefix = imagePrefix;
		return this;
	}

}
