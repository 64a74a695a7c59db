/*
 * Contract for nodes of the style tree: each carries a tag and sub-tag, an optional class, custom
 * style values, ids, index entries and a locale, and writes its own opening and closing XML and
 * HTML tags. Because it extends IIndexEntryTarget, any style element can be the target of an index
 * entry, and since IContentElement extends it, every content element is a style element too.
 */
package org.jallerex.richDoc.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.xml.XmlWriter;

/**
 * An element of the style tree: it has a tag, a class and custom styles, and its style parent is
 * either another style element or a content element. See {@link StyleElement}.
 */
public interface IStyleElement extends IIndexEntryTarget, Cloneable {
	/**
	 * May return a content element, since IContentElement extends this interface.
	 */
	IStyleElement getStyleParent();

	void setStyleParent(IStyleElement styleParent, boolean notify);

	String getTagName();

	String getSubTagName();

	List<String> getPathElements();

	String getClazz();

	void setClazz(String clazz);

	Style getStyle();

	MutableStyle getCustomStyle();

	void setCustomStyle(MutableStyle style, boolean notify);

	void putCustomStyleValue(String name, Object value);

	Map<String, Object> getCustomValues();

	StyleTemplateGroup getCustomStyleTemplate();

	boolean relevantProperty(String propertyName);

	boolean styleApplies(String category, String styleName);

	IndexEntry[] getIndexEntries();

	void setIndexEntries(IndexEntry... indexEntries);

	void setID(String id);

	boolean hasID();

	void setUserID(String id);

	String getUserId();

	void openXml(WriteXmlContext context);

	void closeXml(WriteXmlContext context);

	void openHtml(WriteHtmlContext context);

	void closeHtml(XmlWriter writer);

	boolean isEditable();

	boolean areChildrenEditable();

	void contentEditableChanged();

	boolean isContentDeletable();

	boolean semEquals(Object obj);

	int semHashCode();

	/**
	 * IContentElement and ICompoundContentElement narrow the return type of this clone.
	 */
	IStyleElement clone(CloneContext context);

	void setObject(Object object);

	Object getObject();

	Locale getLocale();

	Locale getSafeLocale();

	void setLocale(Locale locale);

	void invalidateLocaleCache();

	/**
	 * Also declared by IHyperlinkTarget; an IContentElement inherits both, so one implementation
	 * serves both.
	 */
	String getTooltipText();

	String humanReadableName();

	IViewStyleElement createView(IViewStyleElement parent, IStyles styles);
}
