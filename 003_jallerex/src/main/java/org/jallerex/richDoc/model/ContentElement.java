/*
 * Base node of the rich-document content tree. Each element links to its content parent, and most
 * static helpers climb that chain: finding the document, section, ancestors and siblings, building
 * index paths and visiting content. XmlHandlerBase builds elements from SAX tags, and
 * writeXml/getAsMarkup write them back as XML text. HTML export calls createHtmlImageInfo, which
 * uses renderImage to draw the element's view off-screen, then crops it, PNG-encodes it and queues
 * the file write. writeHtmlImage then emits the img tag and an optional image map. Numbering,
 * scripting of colour values and drawing coordinate transforms also depend on ancestor lookups.
 */
package org.jallerex.richDoc.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.HyperLinkView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.PageView;
import org.jallerex.richDoc.view.SelectionMode;
import org.jallerex.richDoc.view.UriRefView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.NumberStyle;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Keeps contentParent apart from the inherited styleParent: the style parent is stored only when
 * it differs from the content parent, and getStyleParent falls back to contentParent otherwise.
 */
public abstract class ContentElement extends StyleElement implements IContentElement
	{
	/**
	 * Margin in pixels around a rendered element, multiplied by the supersampling factor alpha:
	 * with alpha 4 the margin on the big image is 8 pixels.
	 */
	public static final int IMG_GAP = 2;

	/**
	 * SAX handler for one element tag. The four-argument constructor creates the element, restores
	 * its number and attaches it to the parent; startChildElement then routes nested style,
	 * indexEntryRef and registered object tags.
	 */
	public static abstract class XmlHandlerBase extends ElementHandlerAdapter
	{
		protected DocumentBuildContext context;

		protected Attributes attributes;

		protected ICompoundContentElement parent;

		protected static final Class[] CTOR_PARAM_TYPES
				= { ICompoundContentElement.class, String.class, String.class, String.class };

		protected ContentElement element;

		/**
		 * Leaves parent and element unset; getElement and getStyleElement return null until a
		 * subclass assigns element.
		 */
		public XmlHandlerBase(DocumentBuildContext context, String tagName, Attributes attributes)
			{
			this.context = context;
			this.attributes = attributes;
			}

		public ContentElement getElement()
			{
			return element;
			}

		public XmlHandlerBase(
				DocumentBuildContext context,
				String tagName,
				Attributes attributes,
				ICompoundContentElement parent)
			{
			this.context = context;
			this.attributes = attributes;
			this.parent = parent;
			// The language attribute becomes a Locale only when present; otherwise null is passed
			// to createElement.
			String locale = attributes.getValue("language");
			String id = attributes.getValue("id");
			element = createElement(tagName, attributes.getValue("class"), id, attributes.getValue("userId"),
					locale != null ? StringUtils.getLocale(locale) : null);
			// For numbered elements with an id, the local number held by the build context's proxy
			// for that id is copied into the new element.
			if (element instanceof INumberedElement && id != null)
				{
				ElementProxy elementName = context.getElementProxy(id);
				if (elementName != null)
					((INumberedElement) element).setLocalNumber(elementName.getLocalNumber());
				}
			// The element is attached only after it has been created and its number restored.
			parent.addChild(element, false);
			}

		/**
		 * Subclasses using the four-argument constructor must override this, because that
		 * constructor calls it and the default throws.
		 */
		protected ContentElement createElement(
				String tagName,
				String clazz,
				String id,
				String userId,
				Locale locale)
			{
			throw new UnsupportedOperationException();
			}

		public IElementHandler startChildElement(String tagName, Attributes attributes)
			{
			// Dispatch order: style first, then index references, then any tag the document's
			// object registry knows; any other tag raises the error from unexpectedTag.
			if ("style".equals(tagName))
				return styleHandler();
			else if ("indexEntryRef".equals(tagName))
				{
				String id = attributes.getValue("id");
				// Ids the context cannot resolve give null and are skipped, so a dangling
				// reference does not abort loading.
				IndexEntry indexEntry = context.getIndexEntry(id);
				// non-existing index entries are ignored
				if (indexEntry != null)
					getStyleElement().setIndexEntries(
							ArrayUtils.addValue(getStyleElement().getIndexEntries(), indexEntry));
				return NOP;
				}
			else if (acceptsObject(tagName))
				return createObjectHandler(tagName, attributes);
			else
				throw unexpectedTag(tagName);
			}

		protected IElementHandler createObjectHandler(String tagName, Attributes attributes)
			{
			// Nested objects are created by the document's registry with this handler's element as
			// their parent.
			return context.getDocument().getObjectRegistry().createHandler(
					context,
					tagName,
					attributes,
					element);
			}

		protected boolean acceptsObject(String tagName)
			{
			return context.getDocument().getObjectRegistry().isRegisteredObjectTag(tagName);
			}

		protected StyleElement getStyleElement()
			{
			return element;
			}

		protected IElementHandler styleHandler()
			{
			// Assigns a fresh MutableStyle to customStyle and returns its XmlHandler to fill it,
			// so a second style tag replaces the style from the first.
			return (getStyleElement().customStyle = new MutableStyle()).new XmlHandler(context);
			}

		/**
		 * A missing attribute yields def; text that is not a number makes Double.parseDouble throw
		 * NumberFormatException.
		 */
		public static double getDouble(Attributes attributes, String name, double def)
			{
			String value = attributes.getValue(name);
			return value != null ? Double.parseDouble(value) : def;
			}
	}

	public String getLocalNumber(StructuredCounter counter)
		{
		// The assertion is checked only when assertions are enabled; otherwise non-numbered
		// callers run through unchecked.
		assert this instanceof INumberedElement : "getLocalNumber must be called on INumberedElement";
		return getLocalNumber(counter, getStyle(), getGroupId(), this instanceof Group);
		}

	public static String getLocalNumber(StructuredCounter counter, Style style)
		{
		return getLocalNumber(counter, style, null, false);
		}

	/**
	 * A style without a scope value returns "?". Groups count under the fixed key "displayedMath",
	 * and ungrouped elements count under their style's name. Grouped members combine two numbers:
	 * the style counter's current value minus one, formatted with the style's numberStyle,
	 * followed by the group id's counter in NumberStyle "a". The minus one gives the number the
	 * enclosing group already took.
	 */
	public static String getLocalNumber(StructuredCounter counter, Style style, String groupId, boolean isGroup)
		{
		Integer scope = null;
		if (style != null)
			scope = (Integer) style.getValue("scope");
		if (scope == null)
			return "?";
		else if (isGroup)
			return NumberStyle.fromString((String) style.getValue("numberStyle")).toString(
					counter.increment("displayedMath", scope));
		else
			{
			if (groupId == null)
				{
				return NumberStyle.fromString((String) style.getValue("numberStyle")).toString(
						counter.increment(style.getName(), scope));
				}
			else
				{
				return NumberStyle.fromString((String) style.getValue("numberStyle")).toString(
						counter.getValue(style.getName()) - 1)
						+ NumberStyle.fromString("a").toString(counter.increment(groupId, scope));
				}
			}
		}

	/**
	 * Goes through getAncestorOfType, which tests the element itself first, so a Group gets its
	 * own id here.
	 */
	private String getGroupId()
		{
		Group group = getAncestorOfType(Group.class);
		return group != null ? group.getID() : null;
		}

	public <T extends ICompoundContentElement> T getAncestorOfType(Class<T> type)
		{
		return getAncestorOfType(this, type);
		}

	/**
	 * Returns element itself when it matches, otherwise climbs contentParent recursively; null
	 * once the root is passed without a match. The unchecked cast follows the isInstance test.
	 */
	public static <T extends ICompoundContentElement> T getAncestorOfType(IContentElement element, Class<T> type)
		{
		if (type.isInstance(element))
			return (T) element;
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		else
			return getAncestorOfType(parent, type);
		}

	public <T extends ICompoundContentElement> T getDrawingAncestorOfType(Class<T> type)
		{
		return getDrawingAncestorOfType(this, type);
		}

	/**
	 * Like getAncestorOfType, but the climb stops at a Drawing parent: that parent and everything
	 * above it are never returned. The element itself may still be a Drawing and match.
	 */
	public static <T extends ICompoundContentElement> T getDrawingAncestorOfType(IContentElement element, Class<T> type)
		{
		if (type.isInstance(element))
			return (T) element;
		ICompoundContentElement parent = element.getContentParent();
		if (parent instanceof Drawing)
			return null;
		if (parent == null)
			return null;
		else
			return getDrawingAncestorOfType(parent, type);
		}

	public ContentElement()
		{
		super(null, null);
		}

	public ContentElement(String tagName)
		{
		super(tagName, null);
		}

	public ContentElement(String tagName, String clazz)
		{
		super(tagName, clazz);
		}

	public ContentElement(String tagName, String clazz, String id)
		{
		super(tagName, clazz, id);
		}

	public ContentElement(String tagName, String clazz, String id, String userId)
		{
		super(tagName, clazz, id, userId);
		}

	/**
	 * Owning compound in the content tree; null for detached elements and for the root.
	 */
	private ICompoundContentElement contentParent;

	public ICompoundContentElement getContentParent()
		{
		return contentParent;
		}

	/**
	 * If the current style parent equals the new content parent, it is cleared, because
	 * getStyleParent already falls back to contentParent.
	 */
	public void setContentParent(ICompoundContentElement parent)
		{
		contentParent = parent;
		if (styleParent == contentParent)
			styleParent = null;
		}

	public IStyleElement getStyleParent()
		{
		return styleParent != null ? styleParent : contentParent;
		}

	public String getTagName()
		{
		return tagName;
		}

	/**
	 * Climbs to the nearest Document, including the element itself; null for a detached subtree.
	 */
	public static Document getDocument(IContentElement element)
		{
		if (element instanceof Document)
			return (Document) element;
		else if (element.getContentParent() != null)
			return getDocument(element.getContentParent());
		else
			return null;
		}

	public Document getDocument()
		{
		return getDocument(this);
		}

	public String getDisplayName()
		{
		return ClassUtils.getShortClassName(getClass());
		}

	public String toString()
		{
		String text = ClassUtils.getShortClassName(getClass());
		if (getClazz() != null)
			text += " [" + getClazz() + "]";
		return text;
		}

	/**
	 * Events fire only on a real change: tag-name first, then content. Detached elements change
	 * silently.
	 */
	public void setTagName(String tagName)
		{
		if (!DefaultComparator.equal(this.tagName, tagName))
			{
			this.tagName = tagName;
			Document doc = getDocument();
			if (doc != null)
				{
				doc.fireTagNameChanged(this);
				doc.fireContentChanged(this);
				}
			}
		}

	/**
	 * A WordBase is accepted when passed directly, but the compound overload below only returns
	 * children that are Word instances.
	 */
	public static WordBase findFirstWord(IContentElement element)
		{
		if (element instanceof WordBase)
			return (WordBase) element;
		else if (element instanceof ICompoundContentElement)
			return findFirstWord((ICompoundContentElement) element);
		else
			return null;
		}

	/**
	 * Depth-first and left to right. A compound child without any Word is skipped, and the search
	 * continues with its siblings.
	 */
	public static Word findFirstWord(ICompoundContentElement<?> element)
		{
		for (IContentElement child : element)
			{
			if (child instanceof ICompoundContentElement)
				{
				Word firstWord = findFirstWord((ICompoundContentElement) child);
				if (firstWord != null)
					return firstWord;
				}
			else if (child instanceof Word)
				return (Word) child;
			}
		return null;
		}

	/**
	 * Mirror of findFirstWord that walks the children in reverse order, so the deepest last Word
	 * wins.
	 */
	public static Word findLastWord(ICompoundContentElement<?> element)
		{
		for (IContentElement child : CollectionUtils.reverse(element.getChildren()))
			{
			if (child instanceof ICompoundContentElement)
				{
				Word lastWord = findLastWord((ICompoundContentElement) child);
				if (lastWord != null)
					return lastWord;
				}
			else if (child instanceof Word)
				return (Word) child;
			}
		return null;
		}

	/**
	 * Nearest Section including the element itself. The instance version returns it as a Page,
	 * which compiles because Section is a Page.
	 */
	public static Section findSectionPage(IContentElement element)
		{
		if (element instanceof Section)
			return (Section) element;
		else
			{
			ICompoundContentElement parent = element.getContentParent();
			return parent != null ? findSectionPage(parent) : null;
			}
		}

	public Page findSectionPage()
		{
		return findSectionPage(this);
		}

	/**
	 * Returns the ancestor (or the element) whose parent is a Section; null if no Section is
	 * above. For Section > Paragraph > Word, calling it on the Word returns the Paragraph.
	 */
	public static IContentElement findButSectionPage(IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		else if (parent instanceof Section)
			return element;
		else
			return findButSectionPage(parent);
		}

	public IContentElement findButSectionPage()
		{
		return findButSectionPage(this);
		}

	/**
	 * By default an element refuses to merge with its successor.
	 */
	public boolean join(IContentElement next)
		{
		return false;
		}

	public Icon getIcon()
		{
		return null;
		}

	public void writeHtml(WriteHtmlContext context) throws IOException
		{
		}

	public IViewElement locateView(IViewElement root)
		{
		return locateView(this, root);
		}

	/**
	 * Recursive. First finds the parent's view, then tries the child view at the model's own index
	 * as a fast path. If the view there belongs to another model, or the index is out of range, it
	 * scans every child view. Returns null when no view in the chain matches.
	 */
	public static IViewElement locateView(IContentElement element, IViewElement root)
		{
		if (root.getModel() == element)
			return root;
		else
			{
			ICompoundContentElement parent = element.getContentParent();
			if (parent == null)
				return null;
			else
				{
				// The parent's view is cast to a compound view; the index lookup below relies on
				// that.
				ICompoundViewElement<?> parentView = (ICompoundViewElement) locateView(parent, root);
				if (parentView == null)
					return null;
				else
					{
					int index = parent.indexOf(element);
					if (index >= 0 && index < parentView.getChildCount())
						{
						IViewElement view = parentView.getChild(index);
						if (view.getModel() == element)
							return view;
						}
					for (IViewElement e : parentView)
						{
						if (e.getModel() == element)
							return e;
						}
					return null;
					}
				}
			}
		}

	/**
	 * Collects text through copySelectionAsText with a line width of 80; a null element yields
	 * null.
	 */
	public static String getAsText(IContentElement element)
		{
		if (element == null)
			return null;
		else
			{
			StringBuilder buffer = new StringBuilder();
			element.copySelectionAsText(buffer, 80);
			return buffer.toString();
			}
		}

	public String getAsText()
		{
		return getAsText(this);
		}

	public static String getAsMarkup(IContentElement element)
		{
		return getAsMarkup(element, new GetMarkupContext());
		}

	public static String getAsMarkup(IContentElement element, boolean tags)
		{
		return getAsMarkup(element, new GetMarkupContext().setRootTag(tags));
		}

	public static String getAsMarkup(IContentElement element, boolean tags, boolean writeUneditable)
		{
		return getAsMarkup(element, new GetMarkupContext().setRootTag(tags).setWriteUneditable(writeUneditable));
		}

	/* ### instance methods */

	public String getAsMarkup()
		{
		return getAsMarkup(this, new GetMarkupContext());
		}

	public String getAsMarkup(GetMarkupContext options)
		{
		return getAsMarkup(this, options);
		}

	public String getAsMarkup(boolean tags)
		{
		return getAsMarkup(this, new GetMarkupContext().setRootTag(tags));
		}

	public String getAsMarkup(boolean tags, boolean writeUneditable)
		{
		return getAsMarkup(new GetMarkupContext().setRootTag(tags).setWriteUneditable(writeUneditable));
		}

	/**
	 * Options for getAsMarkup. rootTag (default true) keeps the outermost element, writeUneditable
	 * (default false) includes elements that writeXml would skip, and externalize makes paragraphs
	 * be written from an externalized copy. objects receives the external objects found during
	 * writing.
	 */
	public static class GetMarkupContext
	{
		private boolean rootTag = true;

		private boolean writeUneditable = false;

		private Object[] objects;

		private boolean externalize = false;

		public GetMarkupContext setRootTag(boolean rootTag)
			{
			this.rootTag = rootTag;
			return this;
			}

		public GetMarkupContext setWriteUneditable(boolean writeUneditable)
			{
			this.writeUneditable = writeUneditable;
			return this;
			}

		public GetMarkupContext setExternalize(boolean externalize)
			{
			this.externalize = externalize;
			return this;
			}

		/**
		 * Returns the objects as an array of the given type; they are set only after a getAsMarkup
		 * call has used this context.
		 */
		public <T> T[] getObjects(Class<T> clazz)
			{
			return ArrayUtils.specializeArray(objects, clazz);
			}
	}

	public static <T> String getAsMarkup(IContentElement element, GetMarkupContext options)
		{
		if (element.getContentParent() != null && "index".equals(element.getContentParent().getClazz()))
			DebugUtils.breakpoint();
		// Externalizing works on a clone, so the caller's paragraph is left unchanged; getDocument
		// is taken from the original, because the clone root has no parent.
		if (options.externalize && element instanceof Paragraph)
			{
			Paragraph copy = (Paragraph) new CloneContext(element).cloneObject(element);
			copy.externalize(getDocument(element));
			element = copy;
			}
		StringWriter swriter = new StringWriter();
		// Writes into an in-memory string with formatting disabled, so the markup is one
		// continuous string.
		XmlWriter writer = new XmlWriter(new PrintWriter(swriter), false, false);
		WriteXmlContext context = new WriteXmlContext(writer);
		context.setWriteUneditable(options.writeUneditable);
		context.setFormat(false);
		element.writeXml(context);
		writer.flush();
		String text = swriter.toString();
		// With rootTag false, the element's own tag is stripped and only its inner markup remains.
		if (!options.rootTag)
			text = XmlWriter.removeRootElement(text);
		// External objects are stored after writing, so getObjects sees the objects of the latest
		// call.
		options.objects = context.getExternalObjects();
		return text;
		}

	public static WriteHtmlContext.ImageInfo writeHtmlImage(WriteHtmlContext context, IContentElement element)
			throws IOException
		{
		return writeHtmlImage(context, element, null);
		}

	/**
	 * Without image support, the element's toString is written in brackets and null is returned. A
	 * null info after createHtmlImageInfo writes nothing. Otherwise the image map, if any, is
	 * written before the img tag that points to it through usemap.
	 */
	public static WriteHtmlContext.ImageInfo writeHtmlImage(
			WriteHtmlContext context,
			IContentElement element,
			WriteHtmlContext.ImageInfo imageInfo) throws IOException
		{
		if (!context.hasImageSupport())
			{
			context.getWriter().writeString("[" + element.toString() + "]");
			return null;
			}
		else
			{
			if (imageInfo == null)
				imageInfo = createHtmlImageInfo(context, element, false);
			if (imageInfo == null)
				return imageInfo;
			if (!imageInfo.getHyperlinks().isEmpty())
				writeMap(context, imageInfo.getMapName(), imageInfo.getHyperlinks());

			LoggerUtils.finest(ContentElement.class, "created image " + imageInfo.getImageName() + " for "
					+ ClassUtils.getShortClassName(element.getClass()) + " " + element);

			context.getWriter().writeStartElement(
					"img",
					new String[] {
							"class", element.getClazz(),
							"src", context.getImagePrefix() + imageInfo.getImageName() + ".png",
							"alt", imageInfo.getAltString(),
							"width", String.valueOf(imageInfo.getDim().width),
							"height", String.valueOf(imageInfo.getDim().height), });
			HyperLink link = getStyleAncestorOfType(element, HyperLink.class);
			if (link != null && link.getHtmlTitle() != null)
				context.getWriter().writeAttributeString("title", link.getHtmlTitle());

			// Only inline images with a known ascent, outside table cells, are shifted down by
			// their descent plus the context correction, capped at 5. Height 20 with ascent 15 and
			// correction 0 gives 5; height 30 with ascent 20 gives 10, capped to 5.
			if (imageInfo.getAscent() != Integer.MIN_VALUE && !isInTableCell(element))
				{
				int offset = Math.min(5, imageInfo.getDim().height - imageInfo.getAscent()
						+ context.getInlineMathCorrection());
				context.getWriter().writeAttributeString("style",
						"position:relative; top:" + offset + "px");
				}
			if (!imageInfo.getHyperlinks().isEmpty())
				context.getWriter().writeAttributeString("usemap", "#" + imageInfo.getMapName());
			context.getWriter().writeAttributeString("border", "0");
			context.getWriter().writeEndElement("img");
			return imageInfo;
			}
		}

	/**
	 * A Cell counts only when its own content parent is a Table.
	 */
	private static boolean isInTableCell(IContentElement element)
		{
		Cell cell = getAncestorOfType(element, Cell.class);
		return cell != null && cell.getContentParent() instanceof Table;
		}

	/**
	 * Each rectangle becomes a rect area with corner coordinates: Rectangle(10,5,40,12) gives
	 * "10,5,50,17". The alt text comes from the link cast to IStyleElement, so every provider
	 * passed here must also be a style element.
	 */
	private static void writeMap(
			WriteHtmlContext context,
			String mapName,
			Hashtable<Rectangle, IHtmlRefProvider> hyperLinks)
		{
		XmlWriter writer = context.getWriter();
		writer.writeStartElement("map", new String[] { "name", mapName, "id", mapName });
		for (Map.Entry<Rectangle, IHtmlRefProvider> entry : hyperLinks.entrySet())
			{
			Rectangle r = entry.getKey();
			IHtmlRefProvider link = entry.getValue();
			String href = link.getHtmlRef();
			writer.writeStartElement(
					"area",
					new String[] { "shape", "rect",
					"coords", "" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height),
					"href", href,
					"alt", StyleElement.getContentText((IStyleElement) link),
					"title", link.getHtmlTitle(),
					"target", link.getHtmlTarget(), });
			// For a HyperLink, JavaScript events come from its target; any other provider is
			// checked for them itself.
			Object target;
			if (link instanceof HyperLink)
				target = ((HyperLink) link).getTarget();
			else
				target = link;
			if (target instanceof IJavascriptEventProvider)
				{
				IJavascriptEventProvider jp = (IJavascriptEventProvider) target;
				writer.writeAttributeString("onMouseOver", jp.onMouseOver());
				writer.writeAttributeString("onMouseOut", jp.onMouseOut());
				}
			writer.writeEndElement("area");
			}
		writer.writeEndElement("map");
		}

	/**
	 * Input and output of renderImage. Callers set the element, styles, supersampling factor
	 * alpha, image type and colours; renderImage fills viewElement and dimension.
	 */
	public static class RenderImageContext
	{
		private RichView richView;

		private int alpha;

		private IContentElement element;

		private IStyles styles;

		private boolean doPadding;

		private boolean fillBackground;

		private boolean isPrint;

		private IViewElement viewElement;

		private int imageType;

		private Color backColor;

		public RenderImageContext(
				RichView richView,
				int alpha,
				IContentElement element,
				IStyles styles,
				int imageType,
				Color backColor,
				boolean doPadding, boolean isPrint)
			{
			fillBackground = true;
			this.richView = richView;
			this.alpha = alpha;
			this.element = element;
			this.styles = styles;
			this.doPadding = doPadding;
			this.isPrint = isPrint;
			this.imageType = imageType;
			this.backColor = backColor;
			}

		/**
		 * Hook that subclasses can override to adjust dimension after renderImage computes it and
		 * before the big image is allocated from it.
		 */
		protected void fixDimension()
			{
			}

		public RenderImageContext setFillBackground(boolean fillBackground)
			{
			this.fillBackground = fillBackground;
			return this;
			}

		public Dimension getDimension()
			{

			return dimension;
			}

		public void setDimension(Dimension dimension)
			{
			this.dimension = dimension;
			}

		protected Dimension dimension;

		public IViewElement getViewElement()
			{
			return viewElement;
			}

		}

	/**
	 * Print output renders at alpha 4 and screen output at 1. The element is drawn, cropped and
	 * PNG-encoded, and its hyperlink rectangles are collected in output pixels. The result goes
	 * through the context's registry, so an equal earlier image is reused. A new image has its
	 * file write queued as a pending job. Returns null when nothing was drawn and no padding was
	 * requested.
	 */
	public static WriteHtmlContext.ImageInfo createHtmlImageInfo(
			WriteHtmlContext context,
			IContentElement element,
			boolean doPadding) throws IOException
		{
		final int alpha = context.isPrint() ? 4 : 1;
		// A fresh unique token names the image file, so images never share a file name unless the
		// registry merges them.
		String imageName = StringUtils.createUniqueToken();
		int ascent = Integer.MIN_VALUE;

		RenderImageContext rContext = new RenderImageContext(
				context.getRichView(),
				alpha,
				element,
				context.getRichView().getStyles(
						context.isPrint() ? RichView.StyleCategory.HTML_PRINT : RichView.StyleCategory.HTML),
				BufferedImage.TYPE_INT_ARGB,
				context.getBackColor(),
				doPadding, context.isPrint());

		BufferedImage realImage = renderImage(rContext);
		// The view's backColor is used unless the context sets one; it decides below whether the
		// image is converted with toIndexedImage.
		Color backColor = (Color) rContext.viewElement.getStyleValue("backColor", null);
		if (context.getBackColor() != null)
			backColor = context.getBackColor();

		Rectangle cropRect = BitmapUtils.getCropRectangle(realImage);
		int gap = IMG_GAP * alpha;
		// A null crop rectangle ends without an image unless padding was requested. With padding,
		// a one-pixel-high strip spanning the width inside the gaps is used.
		if (cropRect == null)
			{
			if (doPadding)
				cropRect = new Rectangle(gap, 0, realImage.getWidth() - 2 * gap, 1);
			else
				return null;
			}

		// Padding widens the crop to the full width minus both gaps while keeping the cropped
		// vertical extent.
		if (doPadding)
			cropRect = cropRect.union(new Rectangle(
					gap,
					cropRect.y,
					realImage.getWidth() - 2 * gap,
					cropRect.height));
		if (BitmapUtils.hasColor(realImage, backColor))
			realImage = BitmapUtils.toIndexedImage(realImage, backColor);

		realImage = realImage.getSubimage(cropRect.x, cropRect.y, cropRect.width, cropRect.height);

		Hashtable<Rectangle, IHtmlRefProvider> hyperLinks = new Hashtable<Rectangle, IHtmlRefProvider>();
		// Link rectangles are computed relative to the crop origin and divided by alpha, so they
		// match the cropped image's coordinates.
		collectHyperlinks(rContext.viewElement, hyperLinks, cropRect.getLocation(), Point.ZERO, alpha);

		// In print mode the reported size is the crop size divided by 4, while the PNG keeps full
		// resolution: a 400×120 crop is declared as 100×30 in HTML.
		int smallLargeRatio = context.isPrint() ? 4 : 1;
		// Ascent stays Integer.MIN_VALUE for non-inline views, which writeHtmlImage treats as "no
		// baseline". Inline views take baseline ascent over alpha, minus the crop's top offset
		// over the ratio: 80/4 − 8/4 = 18.
		if (rContext.viewElement instanceof IInlineViewElement)
			ascent = (int) Math.round(((IInlineViewElement) rContext.viewElement).getBaselineAscent() / alpha);
		if (ascent > 0)
			ascent -= MathUtils.div(cropRect.y, smallLargeRatio);

		Dimension smallDim = new Dimension(MathUtils.div(cropRect.width, smallLargeRatio), MathUtils.div(
				cropRect.height,
				smallLargeRatio));

		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(realImage, "png", output);
		byte[] data = output.toByteArray();
		LoggerUtils.finest(ContentElement.class, "created byte array of length " + data.length);
		final StringBuilder altString = new StringBuilder();
		// The alt text is the model's plain text at width 80, trimmed.
		rContext.viewElement.getModel().copySelectionAsText(altString, 80);
		WriteHtmlContext.ImageInfo existingInfo;
		final WriteHtmlContext.ImageInfo newInfo = new WriteHtmlContext.ImageInfo(
				imageName,
				smallDim,
				hyperLinks,
				ascent,
				data, altString.toString().trim());
		// When the registry returns a different info, an equal image already exists; that info is
		// returned and no second file is written.
		if ((existingInfo = context.registerGeneratedImage(newInfo)) != newInfo)
			return existingInfo;

		// The file write is deferred to the context's pending jobs; an IOException there is
		// rethrown as RuntimeException.
		context.getPendingJobs().add(new Runnable()
		{
			public void run()
				{
				try
					{
					writeImageToFile(context, imageName, newInfo.getData());
					}
				catch (IOException e)
					{
					throw new RuntimeException(e);
					}
				}
		});
		return newInfo;
		}

	/**
	 * Builds a fresh view tree for the element's whole document, locates the element's view, and
	 * measures it on a 1×1 scratch graphics. It then draws it on a backColor-filled image alpha
	 * times the small dimension. Non-print images with alpha above 1 are reduced again with
	 * fastResize.
	 */
	public static BufferedImage renderImage(RenderImageContext context)
		{
		BufferedImage dummyImage = new BufferedImage(1, 1, context.imageType);
		Graphics2D dummyG = dummyImage.createGraphics();

		PageView rootView = null;
		try
			{
			// Any failure while creating the view is wrapped in a RuntimeException.
			rootView = (PageView) getDocument(context.element).createView(context.styles);
			}
		catch (Exception e)
			{
			throw new RuntimeException(e);
			}
		// The root font size is set to alpha and applied to the root view before measuring.
		Style rootStyle = new Style();
		rootStyle.putValue("fontSize", (float) context.alpha);

		// viewElement is stored in the context for callers, who read its style values and
		// hyperlinks afterwards.
		context.viewElement = locateView(context.element, rootView);
		DrawContext dContext = new DrawContext(dummyG, null, context.richView, null, null, false, false);
		// Fractional metrics are enabled on both the measuring and drawing graphics when the style
		// asks for them, so measured and drawn text agree.
		boolean fractional = Boolean.TRUE.equals(context.viewElement.getStyleValue("fractionalMetrics", dContext));
		if (fractional)
			dummyG.setRenderingHint(
					RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		ViewElement.setSelectionMode(context.viewElement, SelectionMode.FULL);
		ViewElement.setSelectionMode(context.viewElement, SelectionMode.EMPTY);

		rootView.setRootStyle(rootStyle);

		int gap = IMG_GAP * context.alpha;
		int smallLargeRatio = context.isPrint ? 4 : 1;

		// With padding, the parent view is measured so the image spans the parent's width; the
		// measure width is 2000, or 8000 in print mode, plus a gap on each side.
		IViewElement measureView = context.doPadding ? context.viewElement.getParent() : context.viewElement;

		Size size = measureView.measure(2000 * smallLargeRatio, dContext)
				.plus(gap * 2, gap * 2);
		// Without padding, the view is placed at the origin before the dimension is taken.
		if (!context.doPadding)
			context.viewElement.setLocation(Point.ZERO);
		// Each measured size is passed through MathUtils.modCeil with alpha and then divided by
		// alpha to give the small dimension; bigDim multiplies it back by alpha.
		context.dimension = new Dimension(
				MathUtils.modCeil((int) size.getWidth(), context.alpha) / context.alpha,
				MathUtils.modCeil((int) size.getHeight(), context.alpha) / context.alpha);
		context.fixDimension();
		final Dimension bigDim = new Dimension(context.dimension.width * context.alpha, context.dimension.height
				* context.alpha);
		// Background precedence: the context's colour, then the root view's backColor, then white.
		Color backColor = (Color) rootView.getStyleValue("backColor", dContext);
		if (context.backColor != null)
			backColor = context.backColor;
		else if (backColor == null)
			backColor = Color.WHITE;

		// The view is drawn offset by the gap, leaving a margin that cropping later trims.
		Point gapPoint = new Point(gap, gap);
		context.viewElement.setLocation(gapPoint);
		BufferedImage realImage = new BufferedImage(
				bigDim.width,
				bigDim.height,
				context.imageType);
		Graphics2D realG = realImage.createGraphics();
		if (fractional)
			realG.setRenderingHint(
					RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// Antialiasing is switched on only for screen output.
		if (!context.isPrint)
			{
			MySwingUtils.setAntialiasing(realG, true);
			MySwingUtils.setTextAntialiasing(realG, true);
			}
		org.jallerex.utils.geom.geom2d.Rectangle rect = new org.jallerex.utils.geom.geom2d.Rectangle(Point.ZERO, size);
		if (context.fillBackground)
			{
			realG.setColor(backColor);
			realG.fillRect(0, 0, bigDim.width, bigDim.height);
			}
		context.viewElement
				.draw(Point.ZERO, new DrawContext(realG, rect, context.richView, null, null, false, false));
		// Images that are not for print are reduced by alpha; print images keep their full
		// resolution.
		if (context.alpha > 1 && !context.isPrint)
			realImage = BitmapUtils.fastResize(realImage, context.alpha);
		return realImage;
		}

	/**
	 * The stream comes from the context's factory and is handed back to it in finally, even if the
	 * write fails.
	 */
	private static void writeImageToFile(WriteHtmlContext context, String imageName, byte[] data) throws IOException
		{
		OutputStream stream = context.getFactory().createFile(imageName + ".png");
		try { stream.write(data); }
		finally { context.getFactory().closeStream(stream); }
		}

	/**
	 * Compound views add their location to the running offset before recursing, so children are
	 * placed in absolute coordinates. Visible inline views styled by a HyperLinkView with an href,
	 * or a UriRefView with a URI, record their bounds. Each rectangle is shifted by the
	 * accumulated location, moved by minus the crop origin and scaled by 1/alpha: x 40 with crop x
	 * 8 and alpha 4 gives 8.
	 */
	private static void collectHyperlinks(
			IViewElement element,
			Hashtable<Rectangle, IHtmlRefProvider> hyperLinks,
			java.awt.Point cropRect,
			Point location,
			int alpha)
		{
		if (element == null || element.getLocation() == null) // BEWARE NPE!!!!!
			return;
		if (element instanceof ICompoundViewElement)
			{
			location = location.plus(element.getLocation());
			for (IViewElement e : (ICompoundViewElement<IViewElement>) element)
				collectHyperlinks(e, hyperLinks, cropRect, location, alpha);
			}
		if (element instanceof IInlineViewElement)
			{
			IInlineViewElement inline = (IInlineViewElement) element;
			if (inline.isVisible(null))
				{
				if (inline.getStyleParent() instanceof HyperLinkView)
					{
					HyperLink hyperLink = ((HyperLinkView) inline.getStyleParent()).getModel();
					if (hyperLink.getHtmlRef() != null)
						hyperLinks.put(ViewElement.getBounds(inline).offset(location)
								.offset(new Point(cropRect).neg())
								.scale(1 / (double) alpha)
								.toAwtCeil(), hyperLink);
					}
				else
					if (inline.getStyleParent() instanceof UriRefView)
						{
						UriRef ref = ((UriRefView) inline.getStyleParent()).getModel();
						if (ref.getUri() != null)
							hyperLinks.put(ViewElement.getBounds(inline).offset(location)
									.offset(new Point(cropRect).neg())
									.scale(1 / (double) alpha)
									.toAwtCeil(), ref);
						}
				}
			}
		}

	/**
	 * Not supported by default; subclasses that write their XML in separate open and close steps
	 * must override both methods.
	 */
	public void openXml(WriteXmlContext context)
		{
		throw new UnsupportedOperationException();
		}

	public void closeXml(WriteXmlContext context)
		{
		throw new UnsupportedOperationException();
		}

	/**
	 * A style parent equal to the content parent is stored as null, matching setContentParent.
	 */
	public void setStyleParent(IStyleElement styleParent, boolean notify)
		{
		super.setStyleParent(styleParent != contentParent ? styleParent : null, notify);
		}

	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
		{
		return null;
		}

	/**
	 * The anchor is the element's ID escaped with UrlUtils.letterEscape and prefixed with "#".
	 */
	public String getHtmlRef()
		{
		return "#" + UrlUtils.letterEscape(getID());
		}

	protected void writeStartElement(WriteXmlContext context)
		{
		writeStartElementStart(context);
		writeStartElementAttributes(context);
		}

	/**
	 * Uneditable elements are skipped unless the context asks for them. Otherwise the steps run in
	 * this order: start tag with attributes, custom style, index entries when present, body, end
	 * tag.
	 */
	public void writeXml(WriteXmlContext context)
		{
		if (!isEditable() && !context.isWriteUneditable())
			return;
		writeStartElement(context);
		writeCustomStyle(context);
		if (getIndexEntries() != null)
			writeIndex(context);
		writeXmlBody(context);
		writeEndElement(context);
		}

	protected void writeXmlBody(WriteXmlContext context)
		{
		}

	protected void writeStartElementAttributes(WriteXmlContext context)
		{
		super.writeStartElementAttributes(context);
		if (getClazz() != null)
			context.getWriter().writeAttributeString("class", getClazz());
		}

	/**
	 * A null tag name from getXmlTagName writes neither start nor end tag; the two methods must
	 * stay in agreement.
	 */
	protected void writeStartElementStart(WriteXmlContext context)
		{
		String tagName = getXmlTagName(context);
		if (tagName != null)
			context.getWriter().writeStartElement(tagName, new String[0]);
		}

	protected String getXmlTagName(WriteXmlContext context)
		{
		return tagName;
		}

	protected void writeEndElement(WriteXmlContext context)
		{
		String tagName = getXmlTagName(context);
		if (tagName != null)
			context.getWriter().writeEndElement(tagName);
		}

	/**
	 * Adds tag-name equality to the inherited comparison; the cast assumes the base check has
	 * already ruled out other types.
	 */
	protected boolean semEqualsBase(Object obj)
		{
		if (!super.semEqualsBase(obj))
			return false;
		return DefaultComparator.equal(tagName, ((ContentElement) obj).tagName);
		}

	/**
	 * The clone root is detached. Other clones get their parent through the clone context, so they
	 * attach to the cloned parent rather than the original.
	 */
	public ContentElement clone(CloneContext context)
		{
		ContentElement clone = (ContentElement) super.clone(context);
		if (context.isRoot(this))
			clone.contentParent = null;
		else
			clone.contentParent = context.cloneObject(contentParent);
		return clone;
		}

	public void cleanUp()
		{
		}

	public boolean canContainCaret()
		{
		return false;
		}

	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles)
		{
		throw new UnsupportedOperationException();
		}

	public void updateNumbers(StructuredCounter counter, HashSet<INumberedElement> changedStructures)
		{
		}

	public void numberingChanged(HashSet<INumberedElement> changedStructures)
		{
		}

	/**
	 * A null set means every element counts as changed. Otherwise the element or any ancestor in
	 * the set makes it changed: a Section in the set marks every Word inside it.
	 */
	protected static boolean isChanged(IContentElement element, HashSet<INumberedElement> changedStructures)
		{
		if (changedStructures == null) // null means "all changed"
			return true;
		if (changedStructures.contains(element))
			return true;
		ICompoundContentElement parent = element.getContentParent();
		return parent != null ? isChanged(parent, changedStructures) : false;
		}

	protected boolean isChanged(HashSet<INumberedElement> changedStructures)
		{
		return isChanged(this, changedStructures);
		}

	public void visitContent(ContentVisitor consumer)
		{
		visitContent(this, consumer);
		}

	/**
	 * Only exact Word instances go to visitWord; Word subclasses take the other branches. A
	 * compound the visitor declines is passed to visitOther only if it is inline; otherwise it and
	 * its children are skipped.
	 */
	public static void visitContent(IContentElement element, ContentVisitor visitor)
		{
		if (element.getClass() == Word.class)
			visitor.visitWord((Word) element);
		else
			if (element instanceof Space)
				visitor.visitSpace((Space) element);
			else
				if (element instanceof ICompoundContentElement)
					{
					ICompoundContentElement comp = (ICompoundContentElement) element;
					if (visitor.shouldProcessElement(comp))
						{
						visitor.elementStarted(comp);
						for (IContentElement c : (ICompoundContentElement<IContentElement>) comp)
							visitContent(c, visitor);
						visitor.elementTerminated(comp);
						}
					else
						if (element instanceof IInlineElement)
							visitor.visitOther((IInlineElement) element);
					}
				else
					if (element instanceof IInlineElement)
						visitor.visitOther((IInlineElement) element);
		}

	/**
	 * Titled elements return their title prefix with newlines written as a literal backslash-n, or
	 * null when there is no prefix; others return their hyperlink text including the name.
	 */
	public static String getDecoratedNumber(INumberedElement numbered)
		{
		if (numbered instanceof ITitledElement)
			{
			String titlePrefix = ((ITitledElement) numbered).getTitlePrefix();
			return titlePrefix != null ? StringUtils.simpleReplace(titlePrefix, "\n", "\\n") : null;
			}
		else
			return numbered.getHyperlinkText(true, null, null);
		}

	/**
	 * Inherited from the content parent; a detached element has level 0.
	 */
	public int getIndentLevel()
		{
		return contentParent != null ? contentParent.getIndentLevel() : 0;
		}

	public IContentElement resolve(IContentElement ancestor)
		{
		return this;
		}

	/**
	 * Records the child index at each level from the top down, excluding the Document. For
	 * Document > Section > Paragraph (index 2) > Word (index 5), the pointer for the Word holds
	 * [2, 5] and its toString text.
	 */
	public ElementPointer createPointer()
		{
		LinkedList<Integer> indices = new LinkedList<Integer>();
		IContentElement view = this;
		ICompoundContentElement parent = getContentParent();
		while (parent != null && !(parent instanceof Document))
			{
			indices.addFirst(parent.indexOf(view));
			view = parent;
			parent = view.getContentParent();
			}
		return new ElementPointer(ArrayUtils.toIntArray(indices), toString());
		}

	/**
	 * When the parent is a Document, the element stays in place and its own children are removed;
	 * otherwise it is removed from its parent by index.
	 */
	public static void remove(IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent instanceof Document)
			CompoundContentElement.removeAllChildren((ICompoundContentElement) element);
		else
			parent.removeChild(parent.indexOf(element), true);
		}

	/**
	 * A detached element is left as is.
	 */
	public void remove()
		{
		ICompoundContentElement parent = getContentParent();
		if (parent != null)
			parent.removeChild(this);
		}

	private static void getParents(Set<IContentElement> s, IContentElement e)
		{
		s.add(e);
		if (e.getContentParent() != null)
			getParents(s, e.getContentParent());
		}

	/**
	 * The returned set contains the element itself and every ancestor up to the root.
	 */
	public static Set<IContentElement> getParents(IContentElement e)
		{
		Set<IContentElement> s = new HashSet<IContentElement>();
		getParents(s, e);
		return s;
		}

	public void copySelectionAsText(StringBuilder buffer, int width)
		{
		}

	/**
	 * Inserts right after the element, at its index + 1; the element must have a content parent.
	 */
	public static void addSiblingAfter(IContentElement element, IContentElement sibling)
		{
		ICompoundContentElement parent = element.getContentParent();
		parent.addChild(parent.indexOf(element) + 1, sibling, true);
		}

	public void addSiblingAfter(IContentElement sibling)
		{
		addSiblingAfter(this, sibling);
		}

	public static void addSiblingBefore(IContentElement element, IContentElement sibling)
		{
		ICompoundContentElement parent = element.getContentParent();
		parent.addChild(parent.indexOf(element), sibling, true);
		}

	public void addSiblingBefore(IContentElement sibling)
		{
		addSiblingBefore(this, sibling);
		}

	public IContentElement getPrevious()
		{
		return getPrevious(this);
		}

	/**
	 * Scans earlier siblings from right to left and returns the rightmost leaf of the first one
	 * that has descendants. Siblings that are their own rightmost leaf are passed over. With none
	 * found, the parent is returned; the result is null at the top or directly under a Document.
	 */
	public static IContentElement getPrevious(IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null || parent instanceof Document)
			return null;
		int index = parent.indexOf(element);
		for (int i = index - 1; i >= 0; i--)
			{
			IContentElement child = parent.getChild(i);
			IContentElement leaf = getRightmostLeaf(child);
			if (leaf != child)
				return leaf;
			}
		return parent;
		}

	/**
	 * An empty compound is treated as a leaf and returned itself.
	 */
	private static IContentElement getRightmostLeaf(IContentElement element)
		{
		if (!(element instanceof ICompoundContentElement))
			return element;
		ICompoundContentElement comp = (ICompoundContentElement) element;
		int count = comp.getChildCount();
		if (count == 0)
			return element;
		else
			return getRightmostLeaf(comp.getChild(count - 1));
		}

	public IContentElement getPreviousSibling()
		{
		ICompoundContentElement parent = getContentParent();
		int index = parent.indexOf(this);
		return index > 0 ? parent.getChild(index - 1) : null;
		}

	public IContentElement getNextSibling()
		{
		return getNextSibling(this);
		}

	/**
	 * Null for the last child and for detached elements.
	 */
	public static IContentElement getNextSibling(IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		int index = parent.indexOf(element);
		return index < parent.getChildCount() - 1 ? parent.getChild(index + 1) : null;
		}

	public static IContentElement fromMarkup(String markup)
		{
		return fromMarkup(markup, new DefaultObjectRegistry());
		}

	public static IContentElement fromMarkup(String markup, IObjectRegistry registry)
		{
		return fromMarkup(markup, registry, null);
		}

	public static IContentElement fromMarkup(String markup, IHyperlinkTarget[] objects)
		{
		return fromMarkup(markup, new DefaultObjectRegistry(), objects);
		}

	/**
	 * The markup is wrapped in a <t> tag so fragments with several top-level elements parse. Each
	 * child tag is built by the registry into a temporary Page, then the children are detached and
	 * only the first is returned. The rest are dropped, and an empty result yields null.
	 */
	public static IContentElement fromMarkup(String markup, IObjectRegistry registry, IHyperlinkTarget[] objects)
		{
		if (markup == null)
			return null;
		final Page page = new Page(null);
		markup = "<t>" + markup + "</t>";
		StringReader reader = new StringReader(markup);
		DocumentBuildContext context = new DocumentBuildContext(reader, objects);
		if (registry != null)
			context.setRegistry(registry);
		RecursiveDescentSaxHandler.parse(reader, new ElementHandlerAdapter()
		{
			public IElementHandler startChildElement(String tagName, Attributes attributes)
				{
				return new ElementHandlerAdapter()
				{
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes)
						{
						return context.getDocument().getObjectRegistry().createHandler(
								context,
								tagName,
								attributes,
								page);
						};

				};
				}
		});
		context.finish(page);
		IContentElement[] children = page.getChildrenArray();
		page.removeAllChildren();
		if (children.length == 0)
			return null;
		// Only a compound result gets its vertical padding updated through
		// updateVerticalPaddingClosure with false.
		if (children[0] instanceof ICompoundContentElement)
			CompoundContentElement.updateVerticalPaddingClosure(
					(ICompoundContentElement) children[0],
					false);
		return children[0];
		}

	/**
	 * Style name with its surrounding braces removed; null when there is no style or no name.
	 */
	public String getNameKey()
		{
		Style style = getStyle();
		if (style != null)
			{
			String name = (String) style.getValue("name");
			return name != null ? StringUtils.removeQuotes(name, "{", "}") : null;
			}
		else
			return null;
		}

	/**
	 * Return the first element (possibly the element itself) whose parent's children are not editable.
	 */
	public IContentElement getReadOnlyRoot()
		{
		return getReadOnlyRoot(this);
		}

	/**
	 * Return the first element (possibly the element itself) whose parent's children are not editable.
	 */
	public static IContentElement getReadOnlyRoot(IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		if (!parent.areChildrenEditable())
			return element;
		return getReadOnlyRoot(parent);
		}

	/**
	 * Brace-quoted names such as "{figure}" are looked up with RichViewLoc.ss for the locale,
	 * unless morph is "0"; other names are returned as is.
	 */
	protected static String getModelName(String morph, Style style, Locale locale)
		{
		String name = (String) style.getValue("name");
		if (name != null && !"0".equals(morph) && name.startsWith("{") && name.endsWith("}"))
			name = RichViewLoc.ss(StringUtils.removeQuotes(name, "{", "}"), locale);
		return name;
		}

	public boolean isWhite()
		{
		return false;
		}

	public boolean handleTreeViewProperties(RichView view)
		{
		return false;
		}

	public String[] getKeys()
		{
		return new String[0];
		}

	/**
	 * Only "visible" is accepted. Numbers become booleans (nonzero is true), and values of other
	 * types are ignored without error. Any other key throws.
	 */
	public void putValue(String key, Object value) throws ScriptingException
		{
		if ("visible".equals(key))
			{
			if (value instanceof Number)
				value = ((Number) value).doubleValue() != 0;
			if (value instanceof Boolean)
				setCustomStyleValue(new StyleValue(key, value), false);
			}
		else
			throw noSuchScriptingValue(key);
		}

	public Object getValue(String key) throws ScriptingException
		{
		throw noSuchScriptingValue(key);
		}

	/**
	 * Throws itself, so "throw noSuchScriptingValue(key)" in callers never reaches its own throw.
	 */
	protected ScriptingException noSuchScriptingValue(String key) throws ScriptingException
		{
		throw new ScriptingException(getDisplayName() + " has no value " + key);
		}

	protected ScriptingException noSuchScriptingObject(String key) throws ScriptingException
		{
		throw new ScriptingException(getDisplayName() + " has no object " + key);
		}

	protected static ScriptingException noSuchScriptingObject(IContentElement element, String key)
			throws ScriptingException
		{
		throw new ScriptingException(element.getDisplayName() + " has no object " + key);
		}

	/**
	 * Only the four colour value names give a scriptable; any other name throws
	 * ScriptingException.
	 */
	public Scriptable getObject(String name)
		{
		if (!name.equals("backColor")
			&& !name.equals("backColor2")
			&& !name.equals("foreColor")
			&& !name.equals("borderColor"))
			throw noSuchScriptingObject(name);
		return new ColorScriptable(name);
		}

	/**
	 * Scripting view of one custom-style colour. r, g, b and a set that channel to value × 255,
	 * rounded and clamped to 0–255: 0.2 gives 51. c, m and y set red, green or blue to 255 minus
	 * that value: c = 0.2 gives red 204. The value must be a Double.
	 */
	private class ColorScriptable extends ScriptableAdapter
	{
		private String valueName;

		public ColorScriptable(String valueName)
			{
			this.valueName = valueName;
			}

		@Override
		public void putValue(String key, Object value)
			{
			if ("r".equals(key))
				{
				putValue(new CollectionUtils.Transformer<Color, Color>()
				{
					public Color transform(Color color)
						{
						return new Color(MathUtils.fix(MathUtils.round(((Double) value).doubleValue() * 255), 0, 255),
								color.getGreen(),
								color.getBlue(),
								color.getAlpha());
						}
				});
				}
			else
				if ("g".equals(key))
					{
					putValue(new CollectionUtils.Transformer<Color, Color>()
					{
						public Color transform(Color color)
							{
							return new Color(color.getRed(), MathUtils.fix(MathUtils.round(((Double) value).doubleValue() * 255),
									0,
									255), color.getBlue(),
									color.getAlpha());
							}
					});
					}
				else
					if ("b".equals(key))
						{
						putValue(new CollectionUtils.Transformer<Color, Color>()
						{
							public Color transform(Color color)
								{
								return new Color(color.getRed(),
										color.getGreen(),
										MathUtils.fix(MathUtils.round(((Double) value).doubleValue() * 255), 0, 255), color.getAlpha());
								}
						});
						}
					else
						if ("a".equals(key))
							{
							putValue(new CollectionUtils.Transformer<Color, Color>()
							{
								public Color transform(Color color)
									{
									return new Color(color.getRed(),
											color.getGreen(),
											color.getBlue(),
											MathUtils.fix(MathUtils.round(((Double) value).doubleValue() * 255), 0, 255));
									}
							});
							}
						else
							if ("c".equals(key))
								{
								putValue(new CollectionUtils.Transformer<Color, Color>()
								{
									public Color transform(Color color)
										{
										return new Color(MathUtils.fix(255
												- MathUtils.round(((Double) value).doubleValue() * 255),
												0,
												255),
												color.getGreen(),
												color.getBlue(),
												color.getAlpha());
										}
								});
								}
							else
								if ("m".equals(key))
									{
									putValue(new CollectionUtils.Transformer<Color, Color>()
									{
										public Color transform(Color color)
											{
											return new Color(color.getRed(),
													MathUtils.fix(255
															- MathUtils.round(((Double) value).doubleValue() * 255),
															0,
															255),
													color.getBlue(),
													color.getAlpha());
											}
									});
									}
								else
									if ("y".equals(key))
										{
										putValue(new CollectionUtils.Transformer<Color, Color>()
										{
											public Color transform(Color color)
												{
												return new Color(color.getRed(),
														color.getGreen(),
														MathUtils.fix(255
																- MathUtils.round(((Double) value).doubleValue() * 255),
																0,
																255),
														color.getAlpha());
												}
										});
										}
									else
										throw new IllegalArgumentException("key " + key);
			}

		/**
		 * Read–modify–write on the custom style; a missing colour starts from black.
		 */
		private void putValue(CollectionUtils.Transformer<Color, Color> t)
			{
			Color color = getCustomStyleValue(valueName, Color.BLACK);
			setCustomStyleValue(new StyleValue(valueName, t.transform(color)), false);
			}

	}

	protected Point userToLogTransform(Point p)
		{
		return new Point(userToLogTransformX(p.getX()), userToLogTransformY(p.getY()));
		}

	protected Point logToUserTransform(Point p)
		{
		return new Point(logToUserTransformX(p.getX()), logToUserTransformY(p.getY()));
		}

	/**
	 * Inside a Drawing, user X is multiplied by the drawing's user scale; outside a drawing the
	 * value is unchanged.
	 */
	protected double userToLogTransformX(double d)
		{
		Drawing drawing = getAncestorOfType(Drawing.class);
		return drawing != null ? drawing.getUserScale() * d : d;
		}

	/**
	 * Y is also negated when the drawing flips Y. With scale 2 and flip, user y 3 becomes logical
	 * −6, and logToUserTransformY maps −6 back to 3.
	 */
	protected double userToLogTransformY(double d)
		{
		Drawing drawing = getAncestorOfType(Drawing.class);
		return drawing != null ? drawing.getUserScale() * d * (drawing.isUserFlipY() ? -1 : 1) : d;
		}

	/**
	 * Only the sign changes, and only when the drawing flips Y; the scale is not applied.
	 */
	protected double userToLogTransformA(double d)
		{
		Drawing drawing = getAncestorOfType(Drawing.class);
		return drawing != null ? d * (drawing.isUserFlipY() ? -1 : 1) : d;
		}

	/**
	 * Negation is its own inverse, so the reverse transform is the same function.
	 */
	protected double logToUserTransformA(double d)
		{
		return userToLogTransformA(d);
		}

	protected double logToUserTransformX(double d)
		{
		Drawing drawing = getAncestorOfType(Drawing.class);
		return drawing != null ? d / drawing.getUserScale() : d;
		}

	protected double logToUserTransformY(double d)
		{
		Drawing drawing = getAncestorOfType(Drawing.class);
		return drawing != null ? d / drawing.getUserScale() * (drawing.isUserFlipY() ? -1 : 1) : d;
		}

	/**
	 * Like createPointer, but indices are collected from the element upward and then reversed,
	 * giving the path from the top level down.
	 */
	public static int[] getDocumentPath(IContentElement element)
		{
		ArrayList<Integer> list = new ArrayList<Integer>();
		collectDocumentPath(list, element);
		int[] array = ArrayUtils.toIntArray(list);
		ArrayUtils.reverseInPlace(array);
		return array;
		}

	private static void collectDocumentPath(ArrayList<Integer> list, IContentElement element)
		{
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null || parent instanceof Document)
			return;
		list.add(parent.indexOf(element));
		collectDocumentPath(list, parent);
		}
	
	public int[] getDocumentPath()
		{
		return getDocumentPath(this);
		}

	public boolean isModelBrowserObject()
		{
		return true;
		}
	
	/**
	 * Narrows the inherited return type to ContentElement so chained calls keep the subtype.
	 */
	public ContentElement setCustomStyleValue(StyleValue value)
		{
		return (ContentElement) super.setCustomStyleValue(value);
		}

	}
