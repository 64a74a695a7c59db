package org.jallerex.richDoc.model;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Grammar tag for paragraph fragment.
 * 
 */

public class PosTag extends ParagraphFragment {

	private String	posTag;
	
	/**
	 * Creates paragraph fragment with given style name and original clazz (CSS class).
	 * @param tagName style name
	 * @param parent parent element that is used to get styles and locale of the element
	 */
	public PosTag(String tagName, String clazz, IStyleElement parent) {
		super( tagName, clazz, parent);
	}

	
	
	public PosTag(String tag, IStyleElement parent) {
		// The style name here is always "posTag"; the grammar tag itself is kept in posTag.
		super( "posTag", parent);
		posTag = tag;
	}

	
	
	public static class XmlHandler extends ParagraphFragment.XmlHandler {

		public XmlHandler( DocumentBuildContext context, IStyleElement parent, String tagName, 
				Attributes attributes) {
			super( context, parent, tagName, attributes);
			// The cast holds because createFragment below always builds a PosTag.
			PosTag	f = (PosTag) fragment;
			f.posTag = attributes.getValue( "tag");
		}
		

		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale) {
			// The class attribute is not carried over to the fragment.
			return new PosTag( tagName, null, parent);
		}
	}

	
	@Override
	public String getSubTagName() {
		return posTag;
	}
		
	
	@Override
	public void openXml( WriteXmlContext context) {
		super.openXml( context);
		// Added after super.openXml has opened the element.
		context.getWriter().writeAttributeString( "tag", posTag);
	}
	
	
	public String getPosTag() {
		return posTag;
	}

}
