/*
 * Records, for a paginated print, where link targets landed and where links to them were drawn,
 * then stores that record as XML and compares it with an earlier one. Each Domain, keyed by id and
 * start page, keeps its own targets and sources and mirrors every registration into the enclosing
 * map's aggregate tables. Those aggregate tables answer lookups by id or page across all domains.
 * write emits the map as a pageMap element, and load rebuilds it through nested SAX handlers that
 * replay the same register calls. needsReprint checks one domain's links against an older map to
 * decide whether its pages must be printed again.
 */
package org.jallerex.utils.printing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.DataProvider;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PublicCloneable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class ElementPageMap implements Cloneable {

	// maps link targets to their pages
	private Hashtable<String, LinkTarget> linkTargets;
	/**
	 * Aggregate text-link sources from all domains, keyed by the page on which the source is
	 * drawn.
	 */
	private Hashtable<Integer, ArrayList<LinkSource>> textLinkSources;
	/**
	 * Aggregate page-reference sources from all domains, keyed by the page on which the source is
	 * drawn; needsReprint compares their target pages.
	 */
	private Hashtable<Integer, ArrayList<LinkSource>> pageLinkSources;
	/**
	 * Aggregate URI link sources from all domains, keyed by page; getUriSources reads them.
	 */
	private Hashtable<Integer, ArrayList<UriLinkSource>> uriLinkSources;
	/**
	 * Writes and compares coordinates with one decimal and a dot separator whatever the default
	 * locale, so 12.34 and 12.26 both become "12.3" and count as equal.
	 */
	private final static DecimalFormat FORMAT = new DecimalFormat("0.0",
			new DecimalFormatSymbols(Locale.ENGLISH));

	/**
	 * All four aggregate tables start empty and are filled only through Domain registrations,
	 * including the ones replayed by load.
	 */
	public ElementPageMap() {
		linkTargets = new Hashtable<String, LinkTarget>();
		textLinkSources = new Hashtable<Integer, ArrayList<LinkSource>>();
		pageLinkSources = new Hashtable<Integer, ArrayList<LinkSource>>();
		uriLinkSources = new Hashtable<Integer, ArrayList<UriLinkSource>>();
	}

	/**
	 * A non-static inner class, so each instance writes into the aggregate tables of the
	 * ElementPageMap that created it.
	 */
	public class Domain implements PublicCloneable {

		/**
		 * Key under which the enclosing map stores this domain, and the id attribute written to
		 * and read from XML.
		 */
		private String id;
		/**
		 * Page at which the domain starts; createPrintDomain also files the id under it in
		 * domainPages.
		 */
		private int page;

		public Domain(String id, int page) {
			this.id = id;
			this.page = page;
		}

		public int getPage() {
			return page;
		}

		@Override
		public String toString() {
			return id + " (" + page + ")";
		}

		// maps link targets to their pages
		private TreeMap<String, LinkTarget> linkTargets = new TreeMap<String, LinkTarget>();
		/**
		 * TreeMaps give writeXml its sources in ascending page order; this domain's URI map is a
		 * Hashtable, so its order is not sorted.
		 */
		private TreeMap<Integer, ArrayList<LinkSource>> textLinkSources = new TreeMap<Integer, ArrayList<LinkSource>>();
		private Hashtable<Integer, ArrayList<UriLinkSource>> uriLinkSources = new Hashtable<Integer, ArrayList<UriLinkSource>>();
		private TreeMap<Integer, ArrayList<LinkSource>> pageLinkSources = new TreeMap<Integer, ArrayList<LinkSource>>();

		/**
		 * A second target with the same id replaces the first, both here and in the aggregate
		 * table, so the last registration wins map-wide.
		 */
		public void registerTarget(String id, LinkTarget target) {
			linkTargets.put(id, target);
			ElementPageMap.this.linkTargets.put(id, target);
		}

		/**
		 * Stores the source twice, once in this domain and once in the enclosing map, so
		 * domain-level XML output and page-level lookups see the same object.
		 */
		private void registerTextLinkTextSource(int page,
				LinkSource linkSource) {
			CollectionUtils
					.addToArrayListMap(textLinkSources, page, linkSource);
			CollectionUtils.addToArrayListMap(
					ElementPageMap.this.textLinkSources, page, linkSource);
		}

		private void registerUriSource(int page, UriLinkSource linkSource) {
			CollectionUtils.addToArrayListMap(uriLinkSources, page, linkSource);
			CollectionUtils.addToArrayListMap(
					ElementPageMap.this.uriLinkSources, page, linkSource);
		}

		private void registerPageLinkSource(int page, LinkSource linkSource) {
			CollectionUtils
					.addToArrayListMap(pageLinkSources, page, linkSource);
			CollectionUtils.addToArrayListMap(
					ElementPageMap.this.pageLinkSources, page, linkSource);
		}

		public void writeXml(XmlWriter writer) {
			// Children are written as targets first, then text sources, then page sources, then
			// URI sources; Handler accepts them in any order.
			writer.writeStartElement("domain", "id", id, "page", String
					.valueOf(page));

			for (Map.Entry<String, LinkTarget> e : linkTargets.entrySet()) {
				e.getValue().write(writer, e.getKey());
			}

			for (Integer pageNo : textLinkSources.keySet()) {
				for (LinkSource s : textLinkSources.get(pageNo)) {
					s.write(writer, "text", pageNo);
				}
			}

			for (Integer pageNo : pageLinkSources.keySet()) {
				for (LinkSource s : pageLinkSources.get(pageNo)) {
					s.write(writer, "page", pageNo);
				}
			}

			for (Integer pageNo : uriLinkSources.keySet()) {
				for (UriLinkSource s : uriLinkSources.get(pageNo)) {
					s.write(writer, pageNo);
				}
			}

			writer.writeEndElement("domain");
		}

		private class Handler extends ElementHandlerAdapter {
			@Override
			public IElementHandler startChildElement(String tagName,
					Attributes attributes) {
				// A target element carries page, y and text; y is parsed as a double and keeps
				// only the one decimal that was written.
				if ("target".equals(tagName)) {
					registerTarget(attributes.getValue("id"), new LinkTarget(
							Integer.parseInt(attributes.getValue("page")),
							Double.parseDouble(attributes.getValue("y")),
							attributes.getValue("text")));
					return NOP;
				} else if ("source".equals(tagName)) {
					int page = Integer.parseInt(attributes.getValue("page"));
					Rectangle rectangle = parseRectangle(attributes);
					// Only type "text" goes to the text sources; any other or missing type is
					// treated as a page reference, matching the "page" value that writeXml writes.
					if ("text".equals(attributes.getValue("type"))) {
						registerTextLinkTextSource(page, new LinkSource(
								attributes.getValue("id"), rectangle));
					} else {
						registerPageLinkSource(page, new LinkSource(attributes
								.getValue("id"), rectangle));
					}
					return NOP;
				} else if ("uriSource".equals(tagName)) {
					int page = Integer.parseInt(attributes.getValue("page"));
					Rectangle rectangle = parseRectangle(attributes);
					registerUriSource(page, new UriLinkSource(attributes
							.getValue("uri"), rectangle));
					return NOP;
				} else {
					// Any element other than target, source or uriSource aborts the parse.
					throw unexpectedTag(tagName);
				}
			}

			private Rectangle parseRectangle(Attributes attributes) {
				return new Rectangle(
						Double.parseDouble(attributes.getValue("x")),
						Double.parseDouble(attributes.getValue("y")),
						Double.parseDouble(attributes.getValue("w")),
						Double.parseDouble(attributes.getValue("h")));
			}
		}

		@Override
		public boolean equals(Object obj) {
			// Equality covers targets, text sources and page sources, each compared by the element
			// classes' rounded equals; the first difference is logged at finer level.
			if (!(obj instanceof Domain))
				return false;
			Domain peer = (Domain) obj;
			if (!linkTargets.equals(peer.linkTargets)) {
				logMinor("targets differs: " + linkTargets + " vs "
						+ peer.linkTargets);
				return false;
			}
			if (!textLinkSources.equals(peer.textLinkSources)) {
				logMinor("sources differs: "	+ DebugUtils.compareMaps(textLinkSources, peer.textLinkSources));
				return false;
			}
			if (!pageLinkSources.equals(peer.pageLinkSources)) {
				logMinor("sources differs: " + DebugUtils.compareMaps(pageLinkSources, peer.pageLinkSources));
				return false;
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Domain clone() {
			try {
				// super.clone keeps the same enclosing instance, so registrations on this clone
				// still mirror into the original ElementPageMap; copyTo is the path that rebinds a
				// copy to another map.
				Domain clone = (Domain) super.clone();
				clone.linkTargets = CollectionUtils
						.deepClone(linkTargets);
				clone.textLinkSources = CollectionUtils
						.deepClone(textLinkSources);
				clone.pageLinkSources = CollectionUtils
						.deepClone(pageLinkSources);
				clone.uriLinkSources = CollectionUtils
						.deepClone(uriLinkSources);
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new InternalError();
			}
		}

		@SuppressWarnings("unchecked")
		private Domain copyTo(ElementPageMap map) {
			// Binding the copy to the given map sends any later registrations on the copy into
			// that map's aggregate tables.
			Domain copy = map.new Domain(id, page);
			copy.linkTargets = CollectionUtils
					.deepClone(linkTargets);
			copy.textLinkSources = CollectionUtils
					.deepClone(textLinkSources);
			copy.pageLinkSources = CollectionUtils
					.deepClone(pageLinkSources);
			copy.uriLinkSources = CollectionUtils
					.deepClone(uriLinkSources);
			return copy;
		}

		/**
		 * Returns true at the first page reference whose target page differs from the old map, or
		 * the first text reference whose target text differs from it; both checks read the current
		 * side from this map's aggregate targets, not only this domain's.
		 */
		public boolean needsReprint(ElementPageMap oldPageMap) {
			for (ArrayList<LinkSource> sources : pageLinkSources.values()) {
				for (LinkSource s : sources) {
					// The old map is searched by id across all of its domains, so a target that
					// moved between domains still counts as unchanged if its page is the same.
					LinkTarget oldTarget = oldPageMap.getLinkTarget(s.id);
					if (pageReferenceChanged(s, oldTarget)) {
						LinkTarget newTarget = getLinkTarget(s.id);
						logMajor(id + " needs reprint, referent page changed: "
								+ (oldTarget != null ? oldTarget.page : "?")
								+ " vs "
								+ (newTarget != null ? newTarget.page : "?"));
						return true;
					}
				}
			}
			for (ArrayList<LinkSource> sources : textLinkSources.values()) {
				for (LinkSource s : sources) {
					if (textReferenceChanged(s, oldPageMap.getLinkTarget(s.id))) {
						logMajor("needs reprint, referent text changed " + s);
						return true;
					}
				}
			}
			return false;
		}

		private boolean pageReferenceChanged(LinkSource linkSource,
				LinkTarget oldLinkTarget) {
			// Both null means the target is unknown in both prints, so nothing changed; one null,
			// or different pages, means the printed page number may be wrong.
			LinkTarget thisLinkTarget = ElementPageMap.this.linkTargets.get(linkSource.id);
			if (oldLinkTarget == null && thisLinkTarget == null)
				return false;
			return oldLinkTarget == null || thisLinkTarget == null
					|| oldLinkTarget.page != thisLinkTarget.page;
		}

		private boolean textReferenceChanged(LinkSource linkSource,
				LinkTarget oldLinkTarget) {
			LinkTarget thisLinkTarget = ElementPageMap.this.linkTargets.get(linkSource.id);
			// A target absent from the old map never triggers a reprint here; one that existed and
			// is now gone, or whose text differs, does. DefaultComparator.equal compares the two
			// text values.
			return oldLinkTarget != null && (thisLinkTarget == null || !DefaultComparator.equal(oldLinkTarget.text, thisLinkTarget.text));
		}

	}

	/**
	 * Domains by id; createPrintDomain replaces an earlier domain with the same id.
	 */
	private TreeMap<String, Domain> domains = new TreeMap<String, Domain>();

	/**
	 * Start page to domain id; write iterates this map, so domains come out in ascending start
	 * page order, one per page number.
	 */
	private TreeMap<Integer, String> domainPages = new TreeMap<Integer, String>();

	/**
	 * Total page count, written as the pages attribute; it is set only by setPageCount or by load.
	 */
	private int pageCount;

	/**
	 * A target position: page, vertical offset and the text shown there.
	 */
	public static class LinkTarget {
		private int page;
		private String text;
		private double y;

		public LinkTarget(int page, double y, String text) {
			this.page = page;
			this.y = y;
			this.text = text;
		}

		public void write(XmlWriter writer, String id) {
			writer.writeElement("target", "id", id, "page", String
					.valueOf(page), "y", FORMAT.format(y), "text", text);
		}

		/**
		 * Text is ignored here, and y is compared after one-decimal rounding, so y values of 4.96
		 * and 5.04 on the same page are equal because both format to "5.0".
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LinkTarget))
				return false;
			LinkTarget peer = (LinkTarget) obj;
			return peer.page == page
					&& FORMAT.format(y).equals(FORMAT.format(peer.y));
		}

		public String getText() {
			return text;
		}

		public int getPageNo() {
			return page;
		}

		public double getY() {
			return y;
		}

		@Override
		public String toString() {
			return "(" + page + ")" + y + " [" + text + "]";
		}
	}

	/**
	 * A clickable area on a page that refers to a target by id; the page key lives in the map that
	 * holds it, not in the object.
	 */
	public static class LinkSource {
		private String id;
		private Rectangle rect;

		public LinkSource(String id, Rectangle rect) {
			this.id = id;
			this.rect = rect;
		}

		/**
		 * The rectangle is written as x from getLeft, y from getTop, plus width and height, each
		 * rounded to one decimal.
		 */
		public void write(XmlWriter writer, String type, int pageNo) {
			writer.writeElement("source", "type", type, "page", String
					.valueOf(pageNo), "id", id, "x",
					FORMAT.format(rect.getLeft()), "y", FORMAT.format(rect
							.getTop()), "w",
					FORMAT.format(rect.getWidth()), "h", FORMAT.format(rect
							.getHeight()));
		}

		@Override
		public String toString() {
			return "{" + id + ": " + rect + "}";
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LinkSource))
				return false;
			LinkSource peer = (LinkSource) obj;
			// Equal when ids match and all four rectangle values agree after one-decimal rounding.
			return peer.id.equals(id) && compareRect(rect, peer.rect);
		}

		public String getId() {
			return id;
		}

		public Rectangle getRect() {
			return rect;
		}

	}

	/**
	 * A clickable area that links to a URI rather than to a target inside the document.
	 */
	public static class UriLinkSource {
		protected String uri;
		protected Rectangle rect;

		public UriLinkSource(String uri, Rectangle rect) {
			this.uri = uri;
			this.rect = rect;
		}

		public void write(XmlWriter writer, int pageNo) {
			writer.writeElement("uriSource", "page", String.valueOf(pageNo),
					"uri", uri, "x", FORMAT.format(rect.getLeft()), "y",
					FORMAT.format(rect.getTop()), "w",
					FORMAT.format(rect.getWidth()), "h", FORMAT.format(rect
							.getHeight()));
		}

		@Override
		public String toString() {
			return "{" + uri + ": " + rect + "}";
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UriLinkSource))
				return false;
			UriLinkSource peer = (UriLinkSource) obj;
			return peer.uri.equals(uri) && compareRect(rect, peer.rect);
		}

		public String getUri() {
			return uri;
		}

		public Rectangle getRect() {
			return rect;
		}

	}

	/**
	 * Compares left, top, width and height after formatting each with FORMAT, so differences below
	 * the rounding step are ignored.
	 */
	private static boolean compareRect(Rectangle rect, Rectangle prect) {
		return FORMAT.format(rect.getLeft()).equals(
				FORMAT.format(prect.getLeft()))
				&& FORMAT.format(rect.getTop()).equals(
						FORMAT.format(prect.getTop()))
				&& FORMAT.format(rect.getWidth()).equals(
						FORMAT.format(prect.getWidth()))
				&& FORMAT.format(rect.getHeight()).equals(
						FORMAT.format(prect.getHeight()));
	}

	/**
	 * The public register methods only build the value object; the domain then stores it locally
	 * and in this map.
	 */
	public void registerLinkTarget(Domain domain, String id, int pageNo,
			double y, String text) {
		domain.registerTarget(id, new LinkTarget(pageNo, y, text));
	}

	public void registerTextLinkSource(Domain domain, String targetId,
			int pageNo, Rectangle rectangle) {
		domain.registerTextLinkTextSource(pageNo, new LinkSource(targetId,
				rectangle));
	}

	public void registerUriSource(Domain domain, String uri, int pageNo,
			Rectangle rectangle) {
		domain.registerUriSource(pageNo, new UriLinkSource(uri, rectangle));
	}

	public void registerPageLinkSource(Domain domain, String id, int pageNo,
			Rectangle rectangle) {
		domain.registerPageLinkSource(pageNo, new LinkSource(id, rectangle));
	}

	/**
	 * The entry name is always pageMap.xml, and the stream is returned to the factory for closing
	 * even when writing throws.
	 */
	public void write(IOutputStreamFactory factory) throws IOException {
		OutputStream stream = null;
		try {
			stream = factory.createFile("pageMap.xml");
			write(stream);
		} finally {
			if (stream != null)
				factory.closeStream(stream);
		}
	}

	/**
	 * The stream is not closed here, so the flush pushes buffered bytes out before the caller or
	 * factory closes it.
	 */
	private void write(OutputStream stream) {
		XmlWriter writer = new XmlWriter(new PrintWriter(
				new OutputStreamWriter(new BufferedOutputStream(stream),
						StringUtils.UTF8)));
		write(writer);
		writer.flush();
	}

	public void write(File file) throws IOException {
		// A zip file receives pageMap.xml as an appended entry through the DataProvider callback;
		// any other file is overwritten with plain XML.
		if (IOUtils.isZipFile(file)) {
			ZipOutputStreamFactory.append(file, "pageMap.xml",
					new DataProvider() {
						@Override
						public void provideData(OutputStream stream) {
							write(stream);
						}
					});
		} else {
			XmlWriter writer = null;
			try {
				writer = new XmlWriter(new PrintWriter(
						new OutputStreamWriter(
								new FileOutputStream(file),
								StringUtils.UTF8)));
				write(writer);
			} finally {
				if (writer != null)
					writer.close();
			}
		}

	}

	public void write(XmlWriter writer) {
		writer.writeStartElement("pageMap", "pages", String
				.valueOf(pageCount));
		// A domain id found in domainPages but no longer in domains is skipped rather than
		// failing.
		for (String domainId : domainPages.values()) {
			Domain domain = domains.get(domainId);
			if (domain != null) {
				domain.writeXml(writer);
			}
		}
		writer.writeEndElement("pageMap");
	}

	public static ElementPageMap load(IInputStreamFactory factory)
			throws IOException {
		InputStream stream = null;
		try {
			// Reads the same fixed entry name that write(IOutputStreamFactory) creates.
			stream = factory.getInputStream("pageMap.xml");
			return load(stream);
		} finally {
			if (stream != null)
				factory.closeStream(stream);
		}
	}

	public static ElementPageMap load(File file) throws IOException {
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(file));
			return load(stream);
		} finally {
			if (stream != null)
				stream.close();
		}
	}

	public static ElementPageMap load(InputStream stream) {
		ElementPageMap map = new ElementPageMap();
		// The handler is bound to the new map, so every domain and register call during parsing
		// fills that map's tables.
		RecursiveDescentSaxHandler.parse(stream, map.new XmlHandler());
		return map;
	}

	public class XmlHandler extends ElementHandlerAdapter implements
			IElementHandler {

		@Override
		public IElementHandler startChildElement(String tagName,
				Attributes attributes) {
			if ("pageMap".equals(tagName)) {
				// Without a pages attribute, pageCount keeps its default of zero.
				if (attributes.getValue("pages") != null)
					pageCount = Integer
							.parseInt(attributes.getValue("pages"));
				return new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName,
							Attributes attributes) {
						if ("domain".equals(tagName)) {
							// The domain is created and filed before its children are parsed, so
							// its Handler registers into a domain the map already knows.
							Domain domain = createPrintDomain(attributes
									.getValue("id"), Integer
									.parseInt(attributes.getValue("page")));
							return domain.new Handler();
						} else {
							throw unexpectedTag(tagName);
						}
					}
				};
			} else {
				throw unexpectedTag(tagName);
			}
		}
	}

	public LinkTarget getLinkTarget(String id) {
		return linkTargets.get(id);
	}

	public Domain getDomain(String domainId) {
		return domains.get(domainId);
	}

	/**
	 * Combines text and page sources for one page. When only one kind exists, the stored list
	 * itself is returned, and an empty list is returned when neither exists.
	 */
	public Iterable<LinkSource> getLinkSources(int pageNo) {
		ArrayList<LinkSource> text = textLinkSources.get(pageNo);
		ArrayList<LinkSource> page = pageLinkSources.get(pageNo);
		if (text != null && page != null)
			return CollectionUtils.concatenatedCollectionIterable(text, page);
		if (text != null)
			return text;
		if (page != null)
			return page;
		return Collections.emptyList();
	}

	public Iterable<UriLinkSource> getUriSources(int pageNo) {
		ArrayList<UriLinkSource> sources = uriLinkSources.get(pageNo);
		if (sources != null)
			return sources;
		return Collections.emptyList();
	}

	/**
	 * Replacing an id leaves in the aggregate tables whatever the replaced domain already
	 * registered there.
	 */
	public Domain createPrintDomain(String id, int pageNo) {
		Domain domain = new Domain(id, pageNo);
		domains.put(id, domain);
		domainPages.put(pageNo, id);
		return domain;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ElementPageMap clone() {
		try {
			ElementPageMap clone = (ElementPageMap) super.clone();
			clone.domains = new TreeMap<String, Domain>();
			for (Map.Entry<String, Domain> e : domains.entrySet()) {
				clone.domains.put(e.getKey(), e.getValue().copyTo(clone));
			}
			// A plain copy is enough here because the values are id strings.
			clone.domainPages = new TreeMap<Integer, String>(domainPages);
			clone.uriLinkSources = CollectionUtils
					.deepClone(uriLinkSources);
			clone.linkTargets = CollectionUtils
					.deepClone(linkTargets);
			clone.textLinkSources = CollectionUtils
					.deepClone(textLinkSources);
			clone.pageLinkSources = CollectionUtils
					.deepClone(pageLinkSources);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Reprint decisions are logged at fine level, while equality mismatches go to finer through
	 * logMinor.
	 */
	private static void logMajor(String message) {
		LoggerUtils.fine(ElementPageMap.class, message);
	}

	private static void logMinor(String message) {
		LoggerUtils.finer(ElementPageMap.class, message);
	}

	/**
	 * An unknown domain id always needs a reprint; otherwise the domain compares its links with
	 * the old map.
	 */
	public boolean needsReprint(String domainId, ElementPageMap oldPageMap) {
		Domain domain = domains.get(domainId);
		return domain == null || domain.needsReprint(oldPageMap);
	}

	/**
	 * Compares page count, then the domains by id using Domain.equals; the aggregate tables are
	 * not compared directly.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementPageMap))
			return false;
		ElementPageMap peer = (ElementPageMap) obj;
		if (this.pageCount != peer.pageCount) {
			logMinor("page count differs: " + pageCount + " vs "
					+ peer.pageCount);
			return false;
		}
		return domains.equals(peer.domains);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

}
