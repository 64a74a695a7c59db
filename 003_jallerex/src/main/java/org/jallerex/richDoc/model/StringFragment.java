package org.jallerex.richDoc.model;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Global string element. The string's content is looked up by its value in the
 * document's string table.
 */
public class StringFragment extends ParagraphFragment {

	private String value;

	public StringFragment(String tagName, String clazz, IStyleElement parent) {
		super(tagName, clazz, parent);
	}

	public StringFragment(String string, IStyleElement parent) {
		super("string", parent);
		this.value = string;
	}
	
	public static class XmlHandler extends ParagraphFragment.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
        	StringFragment stringObject = (StringFragment) fragment;
        	// The key comes from the "value" attribute and may be null.
        	stringObject.value = attributes.getValue("value");
        	Paragraph para = getParagraph(fragment);
        	LinkedHashMap<String, String> table = context.getDocument().getStringTable();
        	String replacement;
        	// When the document has no string table, "???" is used as the content. When the key is
        	// not in the table, nothing is parsed and the fragment stays empty.
        	if (table == null)
        		replacement = "???";
        	else
        		replacement = table.get(stringObject.value);
        	if (replacement != null)
        		para.parseLine(replacement, stringObject);
		}

		/**
		 * Creates the StringFragment read by this handler.
		 */
		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale) {
			// The class argument is passed on to the fragment.
			return new StringFragment(tagName, clazz, parent);
		}
	}
	
	@Override
	public void openXml(WriteXmlContext context) {
		super.openXml(context);
		// The key is written as the "value" attribute, which the handler uses to look up the
		// content again when reading.
		context.getWriter().writeAttributeString("value", value);
	}
	
	/**
	 * Returns the key of this string in the string table.
	 * @return String, may be null.
	 */
	public String getString() {
		return value;
	}
	
	/**
	 * The content of a string comes from the string table and is not editable.
	 */
	@Override
	public boolean areChildrenEditable() {
		return false;
	}
}
