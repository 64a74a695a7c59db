/*
 * Implements the shared behaviour of elements in a rich document whose styles come from a tree of
 * style parents. Each element keeps a style parent link, and the chain of these links ends at a
 * Document, so most lookups walk upward: finding the document, the locale, the nearest ancestor of
 * a type, and whether the element is editable. Style lookup builds a root-first path of tag,
 * subtag and class names and matches it against the keys of the document's style hierarchy,
 * narrowing the candidate keys one path component at a time and keeping the most specific match.
 * Changes to the class, custom style or style parent are reported to the owning document when one
 * is reachable, and custom style changes also add an undo record. Style-only elements (those that
 * are not content) are restructured through a StyleParentRedirector, for example by cancel and
 * maybeMoveDown, and their content is found as the siblings whose style chain reaches them.
 */
package org.jallerex.richDoc.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.search.Window;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.StyleParentRedirector;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.HashcodeProvider;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;

/**
 * This is the base class for elements having styles.
 * We distinguish between content elements ({@link IContentElement})
 * and style-only elements.
 * Styles are structured as a tree where each style element has either documents
 * as parent or another style element.
 * 
 * For most elements the style parent coincides with the content parent.
 */

public abstract class StyleElement implements IStyleElement, Cloneable {
	/**
	 * This is the content or style parent.
	 */
	protected IStyleElement styleParent; 
	
	/**
	 * Index entries attached to this element, or null when there are none; removeIndexEntry turns
	 * an empty result into null, and while this is non-null writeStartElementAttributes always
	 * writes an id so that the entries can refer to the element.
	 */
	private IndexEntry[] indexEntries;
	
	/**
	 * The tag name of the element. 
	 */
	protected String tagName;

	/**
	 * This is an unstructured field that can be used in a proper way
	 * by subclasses.
	 */
	protected Object object;
	
	/**
	 * Class name that collectPathElements adds after '#' in the style path and that openXml writes
	 * as the "class" attribute.
	 */
	private String clazz;
	/**
	 * These are additional styles appended to the automatic
	 * styles determined by the appearance of the element.
	 * Typically, the key is the name of a style directive found in {@link Style}.
	 */
	protected MutableStyle customStyle;
	
	/**
	 * The constructors only store the values they are given; an id left null is created lazily by
	 * getID.
	 */
	public StyleElement(String tagName, String clazz) {
		this.tagName = tagName;
		this.clazz = clazz;
	}
	
	public StyleElement(String tagName, String clazz, String id) {
		this.tagName = tagName;
		this.clazz = clazz;		
		this.id = id;
	}

	public StyleElement(String tagName, String clazz, String id, String userId) {
		this.tagName = tagName;
		this.clazz = clazz;		
		this.id = id;
		this.userId = userId;
	}
	
	public StyleElement(String tagName, String clazz, String id, String userId, IStyleElement styleParent) {
		this.tagName = tagName;
		this.clazz = clazz;		
		this.id = id;
		this.userId = userId;
		this.styleParent = styleParent;
	}
	
	/**
	 * This constructor and the next one reject a null style parent, while the five-argument
	 * constructor stores whatever parent it is passed.
	 */
	public StyleElement(String tagName, String clazz, IStyleElement styleParent) {
		this(tagName, clazz);
		if(styleParent == null) throw new IllegalArgumentException();
		this.styleParent = styleParent;
	}

	public StyleElement(String tagName, String clazz, String id, IStyleElement styleParent) {
		this(tagName, clazz, id);
		if(styleParent == null) throw new IllegalArgumentException();
		this.styleParent = styleParent;
	}

	/**
	 * This method locates the style corresponding to the element
	 * within the hierarchy of styles and returns the found style
	 * @param styles The base of the hierarchy
	 * @return The target style or null.
	 */
	public Style locateStyle(IStyles styles) {
		return locateStyle(this, styles);
	}
	
	@Override
	public Style getStyle() {
		// The style hierarchy belongs to the document, so an element that is not attached under a
		// Document has no style.
		Document doc = getDocument();
		if(doc == null) return null;
		return locateStyle(doc.getStyles());
	}

	/**
	 * A candidate style key with dot-separated components, together with the path index where its
	 * first component was matched; getComponent turns a path index into a key component by
	 * subtracting that start position.
	 */
	private static class StyleMatch implements Comparable<StyleMatch> {
		private String value;
		private int position;
		public StyleMatch(String value, int position) {
			super();
			this.position = position;
			this.value = value;
		}
		@Override
		public String toString() {
			return position + ":" + value;
		}
		public String getComponent(int index) {
			// Example: for value "section.p#note" with position 2, index 3 gives component 1,
			// "p#note"; the matching code treats a null result as meaning the key has no component
			// left at that index.
			return StringUtils.getComponent(value, index-position, '.');
		}
		@Override
		public int compareTo(StyleMatch o) {
			// Keys with more dots sort first. When the dot counts are equal, the first differing
			// character decides if one of the two is '#'; other differing characters are skipped,
			// and when one key runs out first, the longer key sorts first. Example: "p#note" sorts
			// before "p", and "a.p" sorts before "p".
			int max = Math.max(value.length(), o.value.length());
			int dotLengthDiff = StringUtils.countChar(value, '.') - StringUtils.countChar(o.value, '.');
			if(dotLengthDiff != 0) return -dotLengthDiff;
			for(int i = 0; i < max; ++i) {
				if(i >= value.length()) return 1;
				if(i >= o.value.length()) return -1;
				char c1 = value.charAt(i);
				char c2 = o.value.charAt(i);
				if(c1 == c2) continue;
				if(c1 == '#') return -1;
				if(c2 == '#') return 1;
			}
			return 0;
		}
	}
	
	/**
	 * This method searches for the appropriate style in the hierarchy
	 * of styles provided by styles.
	 * @param element the element for which the style is searches
	 * @param styles the style hierarchy
	 * @return the style or null
	 */
	public static Style locateStyle(IStyleElement element, IStyles styles) {
		if(styles == null) return null;
		if(element.getTagName() == null) {
			return null;
		}
		if(element instanceof DrawingBox) 
			DebugUtils.breakpoint();
		// The path is root-first, for example ["document", "section", "p#note"].
		java.util.List<String> pathElements = element.getPathElements();
		
		// The combined test is true exactly when the path has more than one entry; the styles'
		// path prefix is then inserted right after the root entry.
		if(pathElements.size() != 1 || !pathElements.get(0).equals("document")) {
			if(pathElements.size() > 1) pathElements.addAll(1, styles.pathPrefix());
		}
		// Used as a map from a path component to the style keys that can begin matching at that
		// component.
		final Map<String, ArrayList<String>> styleValues = styles.keysClosureMap();
		
		int i = 0;
		LinkedList<StyleMatch> matches = new LinkedList<StyleMatch>();
		// At each index, candidates whose component does not fit the current path entry are
		// dropped first, and then new candidates that start at this entry are added, so a new key
		// is only checked against later entries.
		for(String keyName : pathElements) {
			String[] keys = getKeys(keyName);
			if(keys == null) {
				checkExistingMatches(keyName, keyName, matches, i);
				addNewMatches(matches, styleValues.get(keyName), i);
			} else {
				// For a decorated entry such as "p#note", a candidate component may equal either
				// the full entry or the bare tag, which is the last variant returned by getKeys.
				checkExistingMatches(keyName, keys[keys.length-1], matches, i);
				for(String key : keys) {
					addNewMatches(matches, styleValues.get(key), i);
				}
			}
			++i;
		}
		// After the loop, i equals the path length. Example: for the path ["document", "section",
		// "p"], the key "section.p" is seeded at index 1, its component "p" is checked at index 2,
		// and it has no component at index 3, so it survives. The key "p" seeded at index 2 also
		// survives, and bestMatch prefers "section.p" because it has more dots.
		removeIncompleteMatches(matches, i);
		String styleName = bestMatch(matches);
		return styleName != null ? styles.get(styleName) : null;
	}

	/**
	 * Lists the lookup variants of a path entry from most to least specific. Example: "p%sub#note"
	 * gives "p%sub#note", "p%sub", "p#note" and "p"; "p#note" gives "p#note" and "p"; an entry
	 * with neither marker gives null.
	 */
	private static String[] getKeys(String key) {
		int percentIndex = key.indexOf('%');
		int hashIndex = key.indexOf('#');
		if(percentIndex != -1 && hashIndex > percentIndex) {
			return new String[] {
					key,
					key.substring(0, hashIndex),
					key.substring(0, percentIndex) + key.substring(hashIndex),
					key.substring(0, percentIndex),
			};
		}
		if(percentIndex != -1) {
			return new String[] { key, key.substring(0, percentIndex) };
		}
		if(hashIndex != -1) {
			return new String[] { key, key.substring(0, hashIndex) };
		}
		return null;
	}

	private static String bestMatch(LinkedList<StyleMatch> matches) {
		if(matches.isEmpty()) return null;
		if(matches.size() == 1) return matches.getFirst().value;
		StyleMatch[] matchesArray = matches.toArray(new StyleMatch[matches.size()]);
		// Arrays.sort on objects is stable, so candidates that compare equal keep the order in
		// which they were seeded.
		Arrays.sort(matchesArray);
		return matchesArray[0].value;
	}

	private static void removeIncompleteMatches(LinkedList<StyleMatch> matches, int index) {
		for(Iterator<StyleMatch> it = matches.iterator(); it.hasNext(); ) {
			StyleMatch match = it.next();
			// A candidate that still has a component at the path length did not end at the element
			// itself, so it cannot describe the element.
			if(match.getComponent(index) != null) it.remove();
		}
	}

	private static void addNewMatches(LinkedList<StyleMatch> matches,
			ArrayList<String> styles, int i) {
		if(styles == null) return;
		for(String style : styles) matches.add(new StyleMatch(style, i));
	}
	
	private static void checkExistingMatches(String keyName, String tagName, LinkedList<StyleMatch> matches, int index) {
		for(Iterator<StyleMatch> it = matches.iterator(); it.hasNext(); ) {
			StyleMatch match = it.next();
			// A candidate survives only if its component at this index equals the full entry or
			// the given tag.
			String comp = match.getComponent(index);
			if(keyName.equals(comp) || tagName.equals(comp)) {}
			else it.remove();
		}
	}

	@Override
	public void setIndexEntries(IndexEntry... indexEntries) {
		this.indexEntries = indexEntries;
	}
	
	public static void addIndexEntry(IStyleElement element, IndexEntry entry) {
		// The array is rebuilt through ArrayUtils.addValue and stored again through the setter
		// rather than changed in place.
		element.setIndexEntries(ArrayUtils.addValue(element.getIndexEntries(), entry, IndexEntry.class));
	}
	
	public static void removeIndexEntry(IStyleElement element, IndexEntry entry) {
		if(element.getIndexEntries() == null) return;
		IndexEntry[] newEntries = ArrayUtils.deleteValue(element.getIndexEntries(), entry);
		// An empty result is normalised to null. An inline span with the class "index" that loses
		// its last entry is cancelled instead, so its content moves up to the span's style parent;
		// the cast expects such a span to be a ParagraphFragment.
		if(newEntries != null && newEntries.length == 0) newEntries = null;
		if(newEntries == null && element.getTagName().equals("span") && "index".equals(element.getClazz())) {
			// Cancel empty inline index element
			((ParagraphFragment)element).cancel();
		} else {
			element.setIndexEntries(newEntries);
		}
	}
	
	@Override
	public IndexEntry[] getIndexEntries() {
		return indexEntries;
	}
	
	@Override
	public void putCustomStyleValue(String name, Object value) {
		// Creates the custom style lazily. Unlike setCustomStyle, this path fires no event and
		// records no undo.
		if(customStyle == null) customStyle = new MutableStyle();
		customStyle.putValue(name, value);
	}
	
	@Override
	public IStyleElement getStyleParent() {return styleParent; }

	@Override
	public void setStyleParent(IStyleElement styleParent, boolean notify) {
		// The old parent is passed along so that document listeners can see both the old and the
		// new parent.
		IStyleElement oldParent = this.styleParent;
		this.styleParent = styleParent;
		if(notify) fireStyleParentChanged(oldParent);
	}
	
	public void fireStyleParentChanged(IStyleElement oldParent) {
		fireStyleParentChanged(this, oldParent);
	}
	
	public static void fireStyleParentChanged(IStyleElement element, IStyleElement oldParent) {
		// The document is looked up from the element's current parent chain, so an element that
		// has just been detached fires no event.
		Document doc = getDocument(element);
		if(doc != null)
			doc.fireStyleParentChanged(element, oldParent);
	}

	// ========================= Element Type Information =========================
	
	@Override
	public String getTagName() {return tagName;}

	/**
	 * With null, collectPathElements adds no '%' part for this element.
	 */
	@Override
	public String getSubTagName() { return null;}
	
	@Override
	public java.util.List<String> getPathElements() {
		ArrayList<String> list = new ArrayList<String>();
		collectPathElements(this, list);
		return list;
	}
	
	private void collectPathElements(IStyleElement element, ArrayList<String> list) {
		IStyleElement parent = element.getStyleParent();
		// Ancestors are added before the element itself, which makes the list root-first.
		if(parent != null) collectPathElements(parent, list);
		// An element with a null tag adds nothing, but its ancestors are still listed.
		if(element.getTagName() == null) return;
		String name = element.getTagName();
		String subTag = element.getSubTagName();
		// Example: tag "p", subtag "sub" and class "note" give "p%sub#note".
		if(subTag != null) {
			name += "%" + subTag;
		}
		String clazz = element.getClazz();
		if(clazz != null) name += "#" + clazz;
		list.add(name);
	}
	
	@Override
	public final String getClazz() {return clazz; }

	@Override
	public final void setClazz(String clazz) {
		// Changing the class changes the style path, so a style change is fired, and content
		// elements also fire a content change.
		this.clazz = clazz;
		Document doc = getDocument();
		if(doc != null) {
			doc.fireStyleChanged(this);
			if(this instanceof IContentElement)
				doc.fireContentChanged((IContentElement)this);
		}
	}
	
	/**
	 * This method tries to locate the document in which this elements occurs.
	 * If the parameter is not assigned to a document, null is returned.
	 */
	public static Document getDocument(IStyleElement element) {
		// Walks up the style parents until it reaches a Document, so the recursion is as deep as
		// the tree.
		if(element instanceof Document) return (Document)element;
		if(element.getStyleParent() != null) 
			return getDocument(element.getStyleParent());
		return null;
	}
	
	public Document getDocument() { return  getDocument(this); }
	
	protected void fireContentChanged() {
		fireContentChanged(this);
	}
	
	public static void fireContentChanged(IStyleElement element) {
		// Reports the nearest content element at or above the element, so a change in a style-only
		// element is reported as a change to its enclosing content.
		Document doc = getDocument(element);
		if(doc != null)
			doc.fireContentChanged(getStyleAncestorOfType(element, IContentElement.class));
	}
	
	public <T extends IStyleElement> T getStyleAncestorOfType(Class<T> type) {
		return getStyleAncestorOfType(this, type);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends IStyleElement> T getStyleAncestorOfType(IStyleElement element, Class<T> type) {
		// The element itself counts as a match, so this finds the nearest ancestor-or-self of the
		// type.
		if(type.isInstance(element)) return (T) element;
		IStyleElement parent = element.getStyleParent();
		if(parent == null) return null;
		return getStyleAncestorOfType(parent, type);
	}

	// ========================= Driver and Loading  =========================

	@Override
	public void openXml(WriteXmlContext context) {
		// Writes the start tag, then the class attribute and the subclass attributes through
		// openXmlImpl, and only after those the custom style and the indexEntryRef elements.
		context.getWriter().writeStartElement(tagName, XmlContentType.MIXED, new String[] {});
		if(clazz != null)
			context.getWriter().writeAttributeString("class", clazz);
		openXmlImpl(context);
		writeCustomStyle(context);
		if(indexEntries != null) writeIndex(context);	
	}
	
	protected void writeCustomStyle(WriteXmlContext context) {
		if(customStyle == null || customStyle.keys().isEmpty()) return;
		customStyle.write(context.getWriter());
	}
	
	/**
	 * Overridable hook; the default writes the id and userId attributes.
	 */
	protected void openXmlImpl(WriteXmlContext context) {
		writeStartElementAttributes(context);
	}
	
	protected void writeIndex(WriteXmlContext context) {
		if(indexEntries == null) return;
		for(IndexEntry e: indexEntries)
			context.getWriter().writeElement("indexEntryRef", "id", e.getId());
	}

	@Override
	public void closeXml(WriteXmlContext context) {
		context.getWriter().writeEndElement(tagName);
	}

	@Override
	public void openHtml(WriteHtmlContext context) {
		openHtml(context, VerticalAlignment.top);
	}
	
	public void openHtml(WriteHtmlContext context, VerticalAlignment va) {
		XmlWriter writer = context.getWriter();
		writer.writeStartElement(tagName);
		writer.writeAttributeString("valign", va != null ? va.toString(): null);
		// A custom style "visible" set to false replaces the element's own class with "noDisplay";
		// when the value is missing it counts as visible.
		if(!getCustomStyleValue("visible", true)) {
			writer.writeAttributeString("class", "noDisplay");
		} else {
			writer.writeAttributeString("class", getClazz());
		}
	}
	
	@Override
	public void closeHtml(XmlWriter writer) {
		// Wraps the writer in a fresh WriteXmlContext so that the XML end-tag logic can be reused.
		closeXml(new WriteXmlContext(writer));
	}

	@Override
	public boolean isEditable() {
		// A root element is editable. Otherwise the parent's areChildrenEditable decides, and by
		// default that is the parent's own isEditable, so editability is inherited along the whole
		// chain.
		return getStyleParent() == null || getStyleParent().areChildrenEditable();
	}

	@Override
	public boolean areChildrenEditable() { return isEditable(); }
	
	@Override
	public void contentEditableChanged() {}
	
	@Override
	public boolean isContentDeletable() { return getStyleParent() == null || getStyleParent().isEditable() || isEditable(); }
	
	// ===========================  Semantic Equality =================================
	/**
	 * Two elements are said semantically equal if they would have the same representation
	 * if no hierarchical information is stored.
	 * For elements of the same class, a deviation in the class name prevents the
	 * elements from being equal.
	 */

	@Override
	public boolean semEquals(Object obj) {
		// Identity by default; subclasses can build on semEqualsBase.
		return obj == this;
	}
	
	protected boolean semEqualsBase(Object obj) {
		if(obj == this) return true;
		if(obj == null) return false;
		// Requires the exact same runtime class, so instances of a subclass never equal instances
		// of the base class here.
		if(obj.getClass() != getClass()) return false;
		StyleElement peer = (StyleElement)obj;
		return DefaultComparator.equal(clazz, peer.clazz);
	}

	/**
	 * This method implements a suitable hash code for semantic equality
	 */
	@Override
	public int semHashCode() {
		// Agrees with semEqualsBase, since equal runtime classes and equal class names give equal
		// hashes.
		return getClass().hashCode() ^ DefaultComparator.safeHashCode(clazz);
	}

	/**
	 * Lets collections that use HashcodeProvider compare style elements by semantic equality
	 * instead of identity.
	 */
	public static class SemanticsHashProvider implements HashcodeProvider<IStyleElement> {

		@Override
		public int getHashCode(IStyleElement obj) {
			return obj.semHashCode();
		}

		@Override
		public boolean equals(IStyleElement obj1, IStyleElement obj2) {
			return obj1.semEquals(obj2);
		}
		
	}
	
	// ===========================  Custom Styles =================================

	@Override
	public MutableStyle getCustomStyle() {
		return customStyle;
	}
	
	public <T> T getCustomStyleValue(String name, T def) {
		return getCustomStyleValue(this, name, def);
	}
	
	public <T> T getCustomStyleValue(String name) {
		return getCustomStyleValue(this, name, (T) null);
	}
	
	@SuppressWarnings("unchecked") 
	public static <T> T getCustomStyleValue(IStyleElement element, String name, T def) {
		MutableStyle style = element.getCustomStyle();
		if(style == null) return def;
		StyleValue value = style.getValue(name);
		return value != null ? (T)value.getValue() : def;
	}
	
	public void setCustomStyle(MutableStyle customStyle) {
		setCustomStyle(customStyle, true);
	}
	
	@Override
	public void setCustomStyle(final MutableStyle customStyle, boolean notify) {
		// Replaces the reference. With notify set and a document reachable, it fires a custom
		// style event, also fires a content event for content elements, and adds an undo record
		// that holds both the old and the new style object.
		final MutableStyle oldStyle = this.customStyle;
		this.customStyle = customStyle;
		if (!notify) return;
		Document doc = getDocument();
		if(doc == null) return;
		doc.fireCustomStyleChanged(this);
		if(this instanceof IContentElement)
			doc.fireContentChanged((IContentElement)this);
		// Undo and redo call this method again with notify set, so they fire the same events as
		// the original change.
		doc.addUndoRecord(new AbstractUndoRecord("Change Style") {

			@Override
			public void undo() {
				StyleElement.this.setCustomStyle(oldStyle, true);
			}

			@Override
			public void redo() {
				StyleElement.this.setCustomStyle(customStyle, true);
			}
		
		});
	}	
	
	public StyleElement setCustomStyleValue(StyleValue value) { setCustomStyleValue(this, value, true); return this; }
	
	public StyleElement setCustomStyleValue(StyleValue value, boolean notify) { setCustomStyleValue(this, value, notify); return this; }
	
	public StyleElement setCustomStyleValue(final StyleValue value, boolean notify, boolean recordUndo) {
		// When notify is false or there is no document, the plain static path below is used, which
		// fires no events when notify is false.
		Document doc = getDocument();
		// Without recordUndo the change is still announced, but its undo record is dropped.
		if(notify && !recordUndo && doc != null) {
			doc.runSilentAction(new Runnable() {
				public void run() { setCustomStyleValue(StyleElement.this, value, true); }
			});
			return this;
		}
		setCustomStyleValue(this, value, notify); return this;
	}

	
	public static void setCustomStyleValue(IStyleElement element, StyleValue value) { 
		setCustomStyleValue(element, value, true); 
	}
	
	/**
	 * With notify set, an existing style is cloned before it is edited, so the object held by the
	 * undo record stays unchanged; without notify it is edited in place. A value of null removes
	 * the name, and a value equal to the one already stored returns early without any event.
	 * Example: for {color=red} with color=null and notify set, the style is cloned and color is
	 * removed, nothing is left, and setCustomStyle(null, true) runs.
	 */
	public static void setCustomStyleValue(IStyleElement element, StyleValue value, boolean notify) { 
		MutableStyle style = element.getCustomStyle();
		if(style == null) {
			// With no style present, a null StyleValue has nothing to remove, so nothing changes.
			if(value == null) return;
			style = new MutableStyle(); 
		} else if(notify) style = style.clone();
		if(value.getValue() == null) {
			if(!style.hasValue(value.getName())) return;
			style.removeValue(value.getName());
		} else {
			if(value.equals(style.getValue(value.getName()))) return;
			style.putValue(value);
		}
		// A style with no keys is stored as null, which matches the null checks used in
		// writeCustomStyle and getCustomStyleValue.
		if(style.keys().size() == 0)
			style = null;
		element.setCustomStyle(style, notify); 
	}

	// ===========================  Clone and Externalize =================================
	
	@Override
	public IStyleElement clone(CloneContext context) {
		try {
			// Object.clone makes a shallow copy, so each reference field is replaced below where
			// it needs its own copy.
			StyleElement clone = (StyleElement)super.clone();
			// The clone is registered in the context before the parent, the style and the index
			// entries are cloned.
			context.register(this, clone);
			// The root of the clone operation gets no style parent; other elements get their
			// parent cloned through the context.
			if(styleParent != null && !context.isRoot(this)) clone.styleParent = context.cloneObject(styleParent);
			else clone.styleParent = null;
			if(customStyle != null) clone.customStyle = customStyle.clone(context);
			if(indexEntries != null) clone.indexEntries = context.cloneIndexEntries(indexEntries);
			// When the context asks for unique ids, an id that already exists is replaced; an
			// element without an id gets one lazily later.
			if(context.hasUniqueId() && clone.hasID()) clone.setID(context.createCloneID(clone.getID()));
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		} 
	}
	
	// ===========================  MISC =================================

	@Override
	public void setObject(Object object) { 
		this.object = object;		
	}

	@Override
	public Object getObject() { return object; }

	@Override
	public Locale getLocale() {
		// The locale is inherited along the style chain; an element without a parent has null here
		// unless a subclass overrides this method.
		return getStyleParent() != null ? getStyleParent().getLocale() : null;
	}
	
	@Override
	public Locale getSafeLocale() {
		Locale locale = getLocale();
		// Falls back to English when no element in the chain supplies a locale.
		return locale != null ? locale : Locale.ENGLISH;
	}
	
	@Override
	public void setLocale(Locale locale) { }
	
	@Override
	public void invalidateLocaleCache() { }

	@Override
	/**
	 * This method is expected to be overwritten by child classes
	 * It is implemented here in order to save a call to instanceof for
	 * getting a generic treatment of all elements.
	 */
	public String getTooltipText() {
		return null;
	}

	/**
	 * This method tests a style element is an ancestor of another
	 * for the purposes of styling.
	 * @param ancestor the ancestor
	 * @param child the child
	 * @return true if ancestor is an ancestor of child
	 */
	public static boolean isStyleAncestorOf(IStyleElement ancestor, IStyleElement child) {
		// Strict ancestry: an element is never its own ancestor by this test.
		IStyleElement parent = child.getStyleParent();
		if(parent == null) return false;
		if(parent == ancestor) return true;
		return isStyleAncestorOf(ancestor, parent);
	}
	
	/**
	 * Returns true if one of the elements is an ancestor of a child
	 */
	public static boolean isStyleAncestorOf(IStyleElement child, IStyleElement ... ancestors) {
		// Note that the child comes first in this overload; it checks each ancestor at every level
		// while climbing.
		IStyleElement parent = child.getStyleParent();
		if(parent == null) return false;
		for(IStyleElement ancestor: ancestors)
			if(parent == ancestor) return true;
		return isStyleAncestorOf(parent, ancestors);
	}
	
	@Override
	public String humanReadableName() {
		return ClassUtils.getShortClassName(getClass());
	}
	
	@Override
	public String getOuterSectionID() {
		// Requires the element to be attached to a Document.
		return getDocument().getRootSection().getID();
	}

	@Override
	public String getInnerSectionID() { return getStyleAncestorOfType(this, Section.class).getID(); }
	
	@Override
	public String getSectionTitle(SectionProxy toc) {
		return getStyleAncestorOfType(this, Section.class).getDecoratedTitle();
	}
	
	public static String createNeighborhoodFragment(IStyleElement ... elements) {
		return createNeighborhoodFragment(-1, -1, elements);
	}
	
	public static String createNeighborhoodFragment(int startIndex, int endIndex, IStyleElement ... elements) {
		return new FragmentNeighborhoodCreator(elements).setLimits(startIndex, endIndex).create();
	}
	
	@Override
	public String getFragment() {
		// Inline elements, paragraph fragments and elements inside inline math use the
		// neighbourhood text. For anything else, the nearest paragraph is cloned, so trimming it
		// leaves the document untouched, and it is externalised and cut to what fits a Window of
		// size 30.
		if(this instanceof ParagraphFragment || this instanceof IInlineElement
				|| getStyleAncestorOfType(InlineMath.class) != null)
			return createNeighborhoodFragment(this);
		
		Paragraph p = getElementProximityParagraph(this);
		Paragraph clone = p.clone(new CloneContext(p));
		clone.externalize(getDocument());
		Window<IInlineElement> window = new Window<IInlineElement>(30);
		int windowEnd = 0;
		for(IInlineElement c : clone) {
			if(!window.fits(c)) break;
			window.add(c);
			++windowEnd;
		}
		// When not all children fit, the rest are removed and "..." is parsed in at the end to
		// show the cut.
		if(windowEnd < clone.getChildCount()) {
			clone.removeChildren(windowEnd, clone.getChildCount());
			clone.parseLine("...", null);
		}
		return clone.getAsMarkup(false);
	}
	
	private Paragraph getElementProximityParagraph(IStyleElement element) {
		if(element instanceof Paragraph) return (Paragraph) element;
		if(element instanceof Section) return ((Section)element).getTitleParagraph();
		if(element instanceof Floating) return ((Floating)element).getTitleParagraph();
		// For a block content element, the nearest earlier sibling paragraph is used; when there
		// is none, the search moves up to the content parent. Other elements move up through their
		// style parent.
		if(element instanceof IContentElement && !(element instanceof IInlineElement) && !(element instanceof IMathBox)) {
			IContentElement content = (IContentElement) element;
			ICompoundContentElement parent = content.getContentParent();
			int index = parent.indexOf(content);
			for(int i = index - 1; i >= 0; --i) {
				content = parent.getChild(i);
				if(content instanceof Paragraph) return (Paragraph) content;
			}
			return getElementProximityParagraph(parent);
		}
		return getElementProximityParagraph(element.getStyleParent());
	}
	
	@Override
	public boolean styleApplies(String category, String styleName) {
		return false;
	}
	
	public static Word findFirstWord(IStyleElement element) {
		if(element instanceof IContentElement) {
			// Content elements are searched depth-first in child order.
			if(element instanceof Word) return (Word) element;
			if(element instanceof ICompoundContentElement) {
				for(IContentElement child: (ICompoundContentElement<?>) element) {
					Word w = findFirstWord(child);
					if(w != null) return w;
				}
			}
			return null;
		}
		// For a style-only element, the children of the nearest compound content ancestor are
		// scanned for the first Word that has this element in its style chain.
		ICompoundContentElement<?> parent = getStyleAncestorOfType(element, ICompoundContentElement.class);
		for(IContentElement child: parent)
			if(child instanceof Word && isStyleAncestorOf(element, child))
				return (Word)child;
		return null;
	}
	
	/**
	 * Each element has an ID. If no id exists, a new one is created
	 * lazily on first access.
	 */
	
	private String id;
	/**
	 * Optional user-assigned id; unlike id, it is never generated.
	 */
	private String userId;
	
	@Override
	public String getID() {
		// The id is created on first access, so after any call to getID, hasID returns true.
		if(id == null) id = StringUtils.createUniqueToken();
		return id;
	}
	
	@Override
	public void setID(String id) { this.id = id; }
	
	@Override
	public boolean hasID() { return id != null; }
	
	@Override
	public void setUserID(String id) { userId = id; }
	
	@Override
	public String getUserId() { return userId; };

	public void register(Serializer serializer) {
		// Only elements that already have an id are registered, so calling this never creates one.
		if(id != null) 
			serializer.putObject(id, this);
	}

	protected void writeStartElementAttributes(WriteXmlContext context) {
		// Index entries refer to the element by id, so getID is called even when this may create
		// the id.
		if(hasID() || indexEntries != null)
			context.getWriter().writeAttributeString("id", getID());
		if(getUserId() != null) {
			context.getWriter().writeAttributeString("userId", getUserId());
		}
	}
	
	
	/**
	 * This method extracts class names from a style hierarchy and returns them in a sorted array.
	 * 
	 * @param stylesRoot
	 * @param tagName
	 * @return an array of class names sorted according to {@link TreeSet}
	 */
	public static String[] collectClassNames(IStyles stylesRoot, String tagName) {
		// Walks this styles object and all of its parents and takes the last dot component of each
		// key. Example: the key "section.p#note" with tagName "p" gives "note". The empty string
		// is always added, and because the set is sorted it comes first.
		TreeSet<String> classNames = new TreeSet<String>();
		for(IStyles styles = stylesRoot; styles != null; styles = styles.getParent()) {
			for(String key : styles.keys()) {
				String last = StringUtils.getAfterLast(key, ".", key);
				int x = last.indexOf('#');
				if(x == -1) continue;
				String prefix = last.substring(0, x);
				if(prefix.equals(tagName)) {
					classNames.add(last.substring(x+1));
				}
			}
		}
		classNames.add("");
		return classNames.toArray(new String[classNames.size()]);
	}
	
	// ===========================  Iteration =================================
	public static Iterable<IStyleElement> getStyleElements(ICompoundContentElement element) { 
		// The traversal visits content children and also style-only parents. This set makes sure
		// each parent is added only once; it lives as long as the returned Iterable, so parents
		// recorded during one traversal are skipped in any later traversal of it.
		final HashSet<IStyleElement> styleParents = new HashSet<IStyleElement>(); 
		return CollectionUtils.closureIterable(element, new CollectionUtils.Transformer<IStyleElement, Iterable<IStyleElement>>() {

			@Override
			public Iterable<IStyleElement> transform(IStyleElement value) {
				boolean hasChildren = value instanceof ICompoundContentElement;
				IStyleElement styleParent = value.getStyleParent();
				// Content parents are skipped because the content tree already reaches them.
				boolean hasParent = styleParent != null && !(styleParent instanceof IContentElement) && !styleParents.contains(styleParent); 
				if(hasParent) styleParents.add(styleParent);
				if(hasChildren && hasParent) 
					return CollectionUtils.concatenatedCollectionIterable((ICompoundContentElement)value, Collections.singleton(styleParent));
				if(hasChildren) return (ICompoundContentElement)value;
				if(hasParent) return Collections.singleton(styleParent);
				return Collections.emptyList();
			}

		}, true);
	}
	
	public static IContentElement[] getContent(IStyleElement element) {
		// Collects the children of the nearest compound content ancestor whose style chain reaches
		// the element before it meets any content element. Returns null when there is no such
		// ancestor.
		ICompoundContentElement<?> parent = getStyleAncestorOfType(element, ICompoundContentElement.class);
		if(parent == null) return null;
		ArrayList<IContentElement> list = new ArrayList<IContentElement>();
		for(int i = 0; i < parent.getChildCount(); ++i) {
			IContentElement e = parent.getChild(i);
			if(isFragmentFor(element, e.getStyleParent())) list.add(e);
		}
		return list.toArray(new IContentElement[list.size()]);
	}
	
	public void cancel() {
		cancel(this);
	}
	
	public static void cancel(final IStyleElement styleElement) {
		// For each content item, climbs to the node that sits directly under styleElement and
		// reattaches that node to styleElement's own parent, which takes styleElement out of the
		// tree. Inside a document this runs as one atomic action with an undo record.
		final Document doc = getDocument(styleElement);
		Runnable action = new Runnable() {
			@Override
			public void run() {
				StyleParentRedirector redirector = new StyleParentRedirector();
				for(IStyleElement e : getContent(styleElement)) {
					// Stops either at the direct child of styleElement or at a content boundary;
					// only the first case is redirected.
					while(e.getStyleParent() != styleElement && !(e.getStyleParent() instanceof IContentElement)) {
						e = e.getStyleParent();
					}
					if(e.getStyleParent() == styleElement) redirector.redirect(e, e.getStyleParent().getStyleParent());
				}
				if(doc != null) doc.addUndoRecord(redirector.createUndoRecord("Cancel Formatting"));
				if(doc != null) doc.fireStyleParentsChanged(redirector);
			};
		};
		if(doc != null) doc.runAtomicAction("Cancel Formatting", action);
		else action.run();
	}
	
	public void removeContent() {
		removeContent(this);
	}
	
	public static void removeContent(IStyleElement element) {
		// Removes from the compound ancestor exactly the children that getContent assigns to this
		// element.
		ICompoundContentElement parent = getStyleAncestorOfType(element, ICompoundContentElement.class);
		if(parent == null) return;
		parent.removeChildren(getContent(element));
	}
	
	private static boolean isFragmentFor(IStyleElement parent, IStyleElement e) {
		// Only the style-only part of the chain counts; meeting a content element ends the search.
		if(e == null || e instanceof IContentElement) return false;
		if(e == parent) return true;
		return isFragmentFor(parent, e.getStyleParent());
	}
	
	// =========================== MISC UTILS ====================
	public static IViewStyleElement locateStyleView(IStyleElement element, IViewElement root) {
		// Content elements are located directly. For a style-only element, the view of its first
		// content item is found, and view style parents are climbed until one has this element as
		// its model.
		if(element instanceof IContentElement)
			return ContentElement.locateView((IContentElement)element, root);
		
		IContentElement[] content = getContent(element);
		if(content == null || content.length == 0) return null;	// Empty or canceled content
		IViewStyleElement childView = ContentElement.locateView(content[0], root);
		while(childView != null) {
			if(childView.getModel() == element) return childView;
			childView = childView.getStyleParent();
		}
		return null;
	}

	public IStyleElement commonParent(IStyleElement a, IStyleElement b) {
		return commonParent(a, b, this);
	}
	
	private static void parents(Set<IStyleElement> s, IStyleElement e, IStyleElement top) {
		// Collects e and its chain up to and including top; if top is never reached, the chain
		// ends with null.
		s.add(e);
		if(e != top && e != null) parents(s, e.getStyleParent(), top);
	}
	
	private static Set<IStyleElement> parents(IStyleElement e, IStyleElement top) {
		Set<IStyleElement> s = new HashSet<IStyleElement>();
		parents(s, e, top);
		return s;
	}
	

	
	/**
	 * Intersects the two chains and then removes every member that is the parent of another
	 * member, which leaves the lowest shared node. Example: with the chains a-x-y-top and
	 * b-z-x-y-top, the intersection is {x, y, top}, the parents found are y, top and top's parent,
	 * and x is returned.
	 */
	public static IStyleElement commonParent(IStyleElement a, IStyleElement b, IStyleElement top) {
		Set<IStyleElement> sa = parents(a, top);
		Set<IStyleElement> sb = parents(b, top);
		Set<IStyleElement> g = new HashSet<IStyleElement>();
		Set<IStyleElement> isect = CollectionUtils.intersect(sa, sb);
		for(IStyleElement e: isect) if(e.getStyleParent() != null) g.add(e.getStyleParent());
		isect = CollectionUtils.substract(isect, g);
		return isect.isEmpty() ? null : isect.iterator().next();
	}
	
	
	/**
	 * Records redirections that move element below a shared style-only node. Example: with A above
	 * E, E above B, and B above the content c1 and c2, bottom is B and below is B. The
	 * redirections give A above B, B above E, and E above c1 and c2.
	 */
	public static void maybeMoveDown(IStyleElement element, StyleParentRedirector redirector) {
		IContentElement[] content = getContent(element);
		if(content.length == 0) return; // Canceled element
		IStyleElement bottom = StyleElement.commonParent(content[0], content[content.length-1], element);
		if(bottom == element) return; // no possible move downwards
		// otherwise element becomes the common parent of all its content
		if(bottom instanceof IContentElement) return; // element has no appropriate common parent yet
		IStyleElement above = element.getStyleParent();
		redirector.redirect(element, null);
		IStyleElement below = bottom;
		while(below.getStyleParent() != element) below = below.getStyleParent();
		redirector.redirect(below, above);
		redirector.redirect(element, below);
		for(IContentElement c: content) {
			IStyleElement s = c;
			while(s.getStyleParent() != bottom && s.getStyleParent() != element) s = s.getStyleParent();
			if(s.getStyleParent() == bottom) redirector.redirect(s, element);
		}
	}
	
	// ===========================  Noop Methods for Convenience =================================
	
	@Override
	public boolean relevantProperty(String propertyName) { return false; }

	@Override
	public StyleTemplateGroup getCustomStyleTemplate() { return null; }
	
	/**
	 * Logs at fine level under the runtime class, so the messages are grouped by the concrete
	 * subclass.
	 */
	protected void fine(String message) { LoggerUtils.fine(getClass(), message); }
	
	@Override
	public Map<String, Object> getCustomValues() { return null; }
	
	public String getContentText() {
		return getContentText(this);
	}
	
	/**
	 * Words add their text, a Space adds one blank, and a Break adds a period when the text does
	 * not already end in one, followed by two blanks; other content adds nothing. Example: "Hi", a
	 * Break and then "there" give "Hi.  there". The result is null when there is no compound
	 * content ancestor.
	 */
	public static String getContentText(IStyleElement element) {
		StringBuilder b = new StringBuilder();
		IContentElement[] content = getContent(element);
		if(content == null) return null;
		for(IContentElement e: content) {
			if(e instanceof Word) b.append(((Word)e).getText());
			else if(e instanceof org.jallerex.richDoc.model.Space) b.append(" ");
			else if(e instanceof Break) {
				String s = b.toString();
				if(!s.endsWith(".")) b.append(".  ");
				else b.append("  ");
			}
		}
		return b.toString();
	}
	
}
