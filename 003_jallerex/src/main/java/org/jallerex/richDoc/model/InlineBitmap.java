/*
 * Models a bitmap placed inline, holding its pixels in a WeakImage with a horizontal scale and an
 * aspect ratio, where vertical scale equals scaleX times aspect. Loading reads the size and
 * optional base64 data from attributes, then an optional data or sourceInfo child. If binary
 * loading is not lazy, it also reads an ID-named .png stream. Saving writes the attributes plus
 * either inline base64 or a deferred .png file for multi-file output. Edits such as crop go
 * through modifyBitmap, which swaps the image, notifies and records undoable old and new bytes.
 */
package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.gui.bitmap.RemoveBackground;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.InlineBitmapView;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.bitmap.WeakImage;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class InlineBitmap extends ContentElement implements IInlineElement {
  protected WeakImage image;
  protected double scaleX = 1.0;
  protected double aspect = 1.0;
  protected ImageSourceInfo sourceInfo;

  private String htmlUrl, htmlAlt;
  /**
   * Process-wide HTML image cache held through a SoftReference, so the garbage collector may drop
   * it under memory pressure.
   */
  private static SoftReference<Hashtable<InlineBitmapCacheKey, WriteHtmlContext.ImageInfo>> cacheRef;

  public InlineBitmap(String tagName) {
	super(tagName);
  }

  public InlineBitmap() {
	this("inlineBitmap");
  }

  public InlineBitmap(String tagName, String id) {
	super(tagName, null, id);
  }

  protected InlineBitmap(String tagName, String clazz, String id, String userId) {
	super(tagName, clazz, id, userId);
  }
  
  /**
   * equals compares the full byte arrays and the scale. hashCode mixes the scale bits, the array
   * length and ArrayUtils.hashCodeLast(data, 20), all derived from what equals compares, so equal
   * keys hash alike.
   */
  private static class InlineBitmapCacheKey {
	byte data[];
	double scale;
	public InlineBitmapCacheKey(byte data[], double scale) {
	  this.data = data;
	  this.scale = scale;
	}
	public boolean equals(Object obj) {
	  if (!(obj instanceof InlineBitmapCacheKey))
		return false;
	  InlineBitmapCacheKey peer = (InlineBitmapCacheKey) obj;
	  return scale == peer.scale && Arrays.equals(data, peer.data);
	}
	public int hashCode() {
	  long bits = Double.doubleToLongBits(scale);
	  return (int) (bits ^ (bits >>> 32)) ^ data.length ^ ArrayUtils.hashCodeLast(data, 20);
	}
  }

  /**
   * Creates a fresh table and soft reference when none exists or the old one was cleared, so
   * entries may vanish between calls.
   */
  public static Hashtable<InlineBitmapCacheKey, WriteHtmlContext.ImageInfo> getCache() {
	Hashtable<InlineBitmapCacheKey, WriteHtmlContext.ImageInfo> cache = null;
	if (cacheRef != null)
	  cache = cacheRef.get();
	if (cache == null) {
	  cache = new Hashtable<InlineBitmapCacheKey, WriteHtmlContext.ImageInfo>();
	  cacheRef = new SoftReference<Hashtable<InlineBitmapCacheKey, WriteHtmlContext.ImageInfo>>(cache);
	}
	return cache;
  }

  public void writeHtml(WriteHtmlContext context) throws IOException {
	fine("writing inline bitmap");
	// An explicit HTML URL takes precedence, with "[bitmap]" as the default alt text. Otherwise
	// the image data goes through writeHtmlImage.
	if (htmlUrl != null) {
	  context.getWriter().writeElement("img", new String[] {"alt", htmlAlt != null ? htmlAlt : "[bitmap]",
									   "src", htmlUrl,
									   "border", "0"});
	} else {
	  writeHtmlImage(context, this, null);
	}
  }
  
  public static class XmlHandler extends ContentElement.XmlHandlerBase {
	public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName,
					  Attributes attributes) {
	  // Content goes to the nearest compound ancestor, but a non-compound direct parent is still
	  // set as the style parent.
	  super(context, tagName, attributes, getStyleAncestorOfType(parent, ICompoundContentElement.class));
	  if (!(parent instanceof ICompoundContentElement)) {
		element.setStyleParent(parent, true);
	  }
	}
	protected ContentElement createElement(String tagName, String clazz,
										   String id, String userId,
										   Locale locale) {
	  InlineBitmap bitmap = new InlineBitmap(tagName, attributes.getValue("id"));
	  // Missing or unparsable scale and aspect fall back to 1.0, the value the writer omits.
	  bitmap.scaleX = InlineBitmap.parseDouble(attributes.getValue("scale"), 1.0);
	  bitmap.aspect = InlineBitmap.parseDouble(attributes.getValue("aspect"), 1.0);
	  bitmap.loadImage(context, attributes);
	  return bitmap;
	}

	public IElementHandler startChildElement(String tagName, Attributes attributes) {
	  if ("sourceInfo".equals(tagName)) {
		return parseSourceInfo((InlineBitmap) element, context, attributes);
	  } else if ("data".equals(tagName)) {
		return new ElementHandlerAdapter() {
		  public void characters(String characters) {
			byte[] data = BASE64.decode(characters);
			InlineBitmap b = (InlineBitmap) XmlHandler.this.element;
			// Keeps the width and height from the attributes, so it needs the image that loadImage
			// created from them.
			b.image = new WeakImage(data, b.image.getWidth(), b.image.getHeight());
		  }
		};
	  }
	  return super.startChildElement(tagName, attributes);
	}

	protected boolean acceptsObject(String tagName) {
	  return false;
	}

	public void endElement(String tagName) {
	  ((InlineBitmap) element).finalizeData(context);
	}
  }

  /**
   * Runs at the end tag. With eager loading and no bytes from an attribute or a data child, it
   * reads the ID-named .png from the factory, keeps the recorded size and closes the stream in
   * finally. IO errors are rethrown wrapped.
   */
  protected void finalizeData(DocumentBuildContext context) {
	try {
	  if (!context.isLazyBinaryDataLoading()) {
		if (image.getData() == null) {
		  InputStream stream = null;
		  try {
			stream = context.getFactory().getInputStream(getID() + ".png");
			byte[] data = IOUtils.loadBinaryFile(stream);
			image = new WeakImage(data, image.getWidth(), image.getHeight());
		  } finally {
			if (stream != null)
			  context.getFactory().closeStream(stream);
		  }
		}
	  }
	} catch (IOException e) {
	  throw Exceptions.wrap(e);
	}
  }

  public static IElementHandler parseSourceInfo(InlineBitmap bitmap,
												DocumentBuildContext context, Attributes attributes) {
	// The type attribute must name a BitmapSourceType constant, or valueOf throws. The returned
	// handler parses the info's children.
	BitmapSourceType type = BitmapSourceType.valueOf(attributes.getValue("type"));
	bitmap.sourceInfo = type.createInfo(context, attributes);
	return bitmap.sourceInfo.createXmlHandler();
  }

  protected void loadImage(DocumentBuildContext context, Attributes attributes) {
	String width = attributes.getValue("width");
	String height = attributes.getValue("height");
	String dataString = attributes.getValue("data");
	byte[] data = null;
	if (dataString != null) {
	  data = BASE64.decode(dataString);
	}
	// With both dimensions the image exists even without bytes, which may arrive later from a data
	// child or file. With neither dimensions nor data, image stays unset.
	if (width != null && height != null) {
	  image = new WeakImage(data, Integer.parseInt(width), Integer.parseInt(height));
	} else
	  if (data != null) {
		image = new WeakImage(data);
	  }
  }

  /**
   * Any failure yields def, so "abc" gives 1.0 for the callers here.
   */
  protected static double parseDouble(String value, double def) {
	try {
	  return value != null ? Double.parseDouble(value) : def;
	} catch (Throwable e) {
	  return def;
	}
  }

  protected void writeStartElementAttributes(WriteXmlContext context) {
	if (context.isMultifile()) {
	  // called for its side effect on the element's ID
	  getID();
	}
	super.writeStartElementAttributes(context);
	context.getWriter().writeAttributeString("width", String.valueOf(image.getWidth()));
	context.getWriter().writeAttributeString("height", String.valueOf(image.getHeight()));
	if (scaleX != 1.0) {
	  context.getWriter().writeAttributeString("scale", Drawing.format(scaleX));
	}
	if (aspect != 1.0) {
	  context.getWriter().writeAttributeString("aspect", Drawing.format(aspect));
	}
  }

  protected void writeXmlBody(WriteXmlContext context) {
	writeSourceInfo(context);
	// Single-file output embeds base64 bytes unless the context is a dummy. Multi-file output
	// defers writing the .png with its length and CRC32 to a queued operation, which reads the
	// bytes only when it runs.
	if (!context.isMultifile() && !context.isDummy()) {
	  context.getWriter().writeElement("data", new String[] {BASE64.encode(getImageBytes(), 256)});
	}
	context.registerEmbeddedFile(getID() + ".png");
	if (context.isMultifile()) {
	  context.addOperation(new Runnable() {
		  public void run() {
			OutputStream stream = null;
			try {
			  byte bytes[] = getImageBytes();
			  CRC32 crc = new CRC32();
			  crc.update(bytes);
			  stream = context.createFile(getID() + ".png", bytes.length, crc.getValue());
			  stream.write(bytes);
			} catch (IOException e) {
			  Exceptions.wrap(e);
			} finally {
			  if (stream != null) {
				try {
				  context.closeStream(stream);
				} catch (IOException e) {
				  throw Exceptions.wrap(e);
				}
			  }
			}
		  }
		});
	}
  }
  protected void writeSourceInfo(WriteXmlContext context) {
	if (sourceInfo != null) {
	  sourceInfo.writeXml(context, getID());
	}
  }
  
  protected byte[] getImageBytes() {
	return image.getData();
  }

  public WeakImage getImage() {
	return image;
  }

  public double getScaleX() {
	return scaleX;
  }

  public double getAspect() {
	return aspect;
  }

  /**
   * A scaleX of 2.0 and an aspect of 0.5 give a vertical scale of 1.0.
   */
  public double getScaleY() {
	return scaleX * aspect;
  }

  public Size getScale() {
	return new Size(scaleX, scaleX * aspect);
  }

  public void setScaleX(double scaleX) {
	this.scaleX = scaleX;
  }

  public void setScaleY(double scaleY) {
	// Stored relative to the current scaleX, so set scaleX first. With scaleX 2.0, setScaleY(3.0)
	// gives an aspect of 1.5. A non-positive scaleX resets aspect to 1.0 and drops the value.
	aspect = scaleX > 0.0 ? scaleY / scaleX : 1.0;
  }

  public void setScale(Size scale) {
	scaleX = scale.getWidth();
	aspect = scale.getWidth() > 0.0 ? scale.getHeight() / scale.getWidth() : 1.0;
  }

  public static InlineBitmap createNew(BufferedImage image) {
	InlineBitmap bitmap = new InlineBitmap("inlineBitmap", null);
	bitmap.image = new WeakImage(image);
	return bitmap;
  }

  public static InlineBitmap createNew(Image image) {
	InlineBitmap bitmap = new InlineBitmap("inlineBitmap", null);
	bitmap.image = new WeakImage(image);
	return bitmap;
  }
  
  public static InlineBitmap createNew(byte[] data) {
	InlineBitmap bitmap = new InlineBitmap("inlineBitmap", null);
	bitmap.image = new WeakImage(data);
	return bitmap;
  }

  public boolean isBreakable() {
	return false;
  }

  public void setTransparentColor(Point point) {
	// Rounds to the nearest pixel. That pixel's colour, alpha included, is replaced by full
	// transparency on the ARGB copy.
	final int x = (int) Math.round(point.getX());
	final int y = (int) Math.round(point.getY());
	modifyBitmap("Set Transparent Color", new BitmapTransformer() {
		public BufferedImage transform(BufferedImage value) {
		  value = BitmapUtils.argbCopy(value);
		  Color c = new Color(value.getRGB(x, y), true);
		  BitmapUtils.substituteColor(value, c, new Color(0, 0, 0, 0));
		  return value;
		}
	  });
  }

  /**
   * Inside a Drawing the change goes through the drawing's own notification. Otherwise the
   * document is told, and an element with no document notifies nobody.
   */
  public void fireChange() {
	ICompoundContentElement parent = getContentParent();
	if (parent instanceof Drawing) {
	  ((Drawing) parent).fireChange();
	} else {
	  Document doc = getDocument();
	  if (doc != null) {
		doc.fireContentChanged(this);
	  }
	}
  }

  public void crop() {
	modifyBitmap("Crop", new BitmapTransformer() {
		public BufferedImage transform(BufferedImage value) {
		  return BitmapUtils.cropImage(value);
		}
	  });
  }

  public interface BitmapTransformer extends CollectionUtils.Transformer<BufferedImage, BufferedImage> {}
  /**
   * Old bytes are captured before transforming so undo can restore them. A null result or an
   * InterruptException leaves the image unchanged and records no undo step. Undo and redo rebuild
   * the WeakImage from the stored bytes and fire both notifications.
   */
  public void modifyBitmap(String name, BitmapTransformer transformer) {
	final byte[] oldData = image.getData();
	try {
	  BufferedImage modified = transformer.transform(image.getImage());
	  if (modified == null)
		return;
	  image = new WeakImage(modified);
	  final byte[] newData = image.getData();
	  fireChange();
	  getDocument().addUndoRecord(new AbstractUndoRecord(name) {
		  public void undo() {
			setImage(oldData);
		  }
		  public void redo() {
			setImage(newData);
		  }
		  private void setImage(byte[] data) {
			InlineBitmap.this.image = new WeakImage(data);
			InlineBitmap.this.fireChange();
			InlineBitmap.this.fireContentChanged();
		  }
		});
	} catch (InterruptException ex) {
	  // ignore
	}
  }

  /**
   * Requires base equality, the same scaleX and aspect and equal images.
   */
  public boolean semEquals(Object obj) {
	if (!semEqualsBase(obj))
	  return false;
	InlineBitmap peer = (InlineBitmap) obj;
	return scaleX == peer.scaleX && aspect == peer.aspect &&
	  DefaultComparator.equal(getImage(), peer.getImage());
  }

  /**
   * Mixes in scaleX but not aspect, so bitmaps differing only in aspect share a hash, which still
   * agrees with semEquals.
   */
  public int semHashCode() {
	return super.semHashCode() ^ getImage().hashCode() ^ new Double(scaleX).hashCode();
  }

  public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
	return new InlineBitmapView(this, parent, styles);
  }

  public InlineBitmap clone(CloneContext context) {
	return (InlineBitmap) super.clone(context);
  }

  public void setSourceInfo(ImageSourceInfo info) {
	this.sourceInfo = info;
  }

  public void setHtmlUrl(String htmlUrl) {
	this.htmlUrl = htmlUrl;
  }

  public void setHtmlAlt(String htmlAlt) {
	this.htmlAlt = htmlAlt;
  }

  /**
   * Keeping the jar source info makes the bitmap write a sourceInfo element next to its bytes.
   */
  public static InlineBitmap createJarImage(String jarPath) throws IOException {
	JarImageSourceInfo info = new JarImageSourceInfo(jarPath);
	InlineBitmap bitmap = createNew(info.createImageData());
	bitmap.sourceInfo = info;
	return bitmap;
  }

  public ImageSourceInfo getSourceInfo() {
	return sourceInfo;
  }

  /**
   * Changes the bytes inside the existing WeakImage and notifies, without adding an undo record.
   */
  public void setData(byte[] data) {
	getImage().setData(data);
	fireChange();
  }

  public void copySelectionAsText(StringBuilder buffer, int contextSize) {
	buffer.append("[inline]");
  }

  public Icon getIcon() {
	return ResourceManager.safeGetIcon("bitmap.png", DrawingBox.class);
  }

  public void removeBackground(final RichView view) {
	modifyBitmap("Remove Background", new BitmapTransformer() {
		public BufferedImage transform(BufferedImage value) {
		  return RemoveBackground.removeBackground(view, value);
		}
	  });
  }
}
