package org.jallerex.richDoc.model;

import java.util.HashSet;
import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ParagraphFragmentView;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Paragraph fragment in document model represent part of paragraph with same style
 * and locale.
 * 
 */
public class ParagraphFragment extends StyleElement {

	/**
	 * Locale set explicitly on this fragment. Null means the locale is inherited through getLocale
	 * of the super class.
	 */
	private Locale		locale;
	
	/**
	 * Creates paragraph fragment with given style name.
	 * @param tagName style name
	 * @param parent parent element that is used to get styles and locale of the element
	 */
	public ParagraphFragment(String tagName, IStyleElement parent) {
		super(tagName, null, parent);
	}
	
	
	/**
	 * Creates paragraph fragment with given style name and original clazz (CSS class).
	 * @param tagName style name
	 * @param parent parent element that is used to get styles and locale of the element
	 */
	public ParagraphFragment(String tagName, String clazz, IStyleElement parent) {
		super( tagName, clazz, parent);
	}
	
	
	/**
	 * Creates paragraph fragment with given style name, original clazz (CSS class) and ID.
	 * @param tagName style name
	 * @param parent parent element that is used to get styles and locale of the element
	 */
	public ParagraphFragment(String tagName, String clazz, String id, IStyleElement parent) {
		super( tagName, clazz, id, parent);
	}
	
	/**
	 * Creates paragraph fragment with given style name, original clazz (CSS class) and IDs.
	 * @param tagName style name
	 * @param parent parent element that is used to get styles and locale of the element
	 */
	public ParagraphFragment(String tagName, String clazz, String id, String userId, IStyleElement parent) {
		super( tagName, clazz, id, userId, parent);
	}
	
	
	public static class XmlHandler extends Paragraph.XmlHandler {

		protected ParagraphFragment fragment;
		
		public XmlHandler( DocumentBuildContext context, IStyleElement parent, String tagName, 
				Attributes attributes) {
			super( context, tagName, attributes, getParagraph( parent));
			String l = attributes.getValue( "language");
			// The locale passed here is ignored by the base createFragment, so it is also assigned
			// directly below.
			fragment = createFragment( parent, tagName, attributes.getValue( "class"), attributes.getValue( "id"),
									   attributes.getValue( "userId"),	(l != null) ? StringUtils.getLocale(l) : null);
			if (l != null) fragment.locale = StringUtils.getLocale( l);
		}


		/**
		 * Subclasses such as PosTag override this to build their own fragment type.
		 */
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale) {
			return new ParagraphFragment( tagName, clazz, id, userId, parent);
		}


		@Override
		protected StyleElement getStyleElement() {
			return fragment;
		}


		/**
		 * Searches the style parents recursively and expects a Paragraph among them.
		 */
		protected static Paragraph getParagraph( IStyleElement element) {
			if (element instanceof Paragraph) return (Paragraph) element;
			return getParagraph( element.getStyleParent());
		}

		
		@Override
		protected IElementHandler createObjectHandler(String tagName, Attributes attributes) {
			return context.getDocument().getObjectRegistry().createHandler( context, tagName, attributes, fragment);
		}

		
		@Override
		protected IStyleElement getStyleParent() {
			return fragment;
		}
	}

	
	@Override
	protected void openXmlImpl( WriteXmlContext context) {
		super.openXmlImpl( context);
		// Only an explicit locale is written, so an inherited one is not repeated in the XML. For
		// example, Locale.US is written as "en_US".
		if (locale != null) context.getWriter().writeAttributeString( "language", locale.toString());
	}
	
	
	@Override
	public Locale getLocale() {
		// A "code" fragment never reports a locale, even when one was set.
		if (tagName.equals("code")) return null;
		return (locale != null) ? locale : super.getLocale();
	}
	
	
	public void setLocale(Locale locale) {
		this.locale = locale;
		// Requires a Paragraph ancestor. The paragraph's cached locale is dropped and spell
		// checking is run again with the new locale.
		Paragraph para = getParagraph();
		para.invalidateLocaleCache();
		para.spellCheck();
	}
	
	
	protected Paragraph getParagraph() {
		for (IStyleElement element = this; element != null; element = element.getStyleParent()) {
			if (element instanceof Paragraph) return (Paragraph) element;
		}
		return null;
	}
	

	public IViewStyleElement createView( IViewStyleElement parent, IStyles styles) {
		return new ParagraphFragmentView( this, parent, styles);
	}
	
	
	public ParagraphFragment clone( CloneContext context) {
		ParagraphFragment	clone = (ParagraphFragment) super.clone( context);
		return clone;
	}
	
	
	public void openHtml(WriteHtmlContext context) {
		XmlWriter writer = context.getWriter();
		// Tags in HTML_TAGS are written as the same HTML element. Any other tag becomes a span
		// with the tag name as its class, e.g. "posTag" becomes span class="posTag".
		if (HTML_TAGS.contains( tagName)) {
			writer.writeStartElement( tagName, XmlContentType.MIXED);
			if (getClazz() != null) writer.writeAttributeString( "class", getClazz());
		}
		else {
			writer.writeStartElement( "span", XmlContentType.MIXED, "class", tagName);
		}
	}
	
	public void closeHtml(XmlWriter writer) {
		// Must pick the same element name that openHtml opened.
		writer.writeEndElement(HTML_TAGS.contains(tagName) ? tagName : "span");
	}
	
	
	private static final HashSet<String> HTML_TAGS = CollectionUtils.constructHashSet("i", "b", "u", "code", "span", "strike"); 
	
	/**
	 * Applies given inline elements to this paragraph fragment (gets them and sets the parent of them to this fragment.)
	 * @param elements the elements to be applied
	 * @param notify currently ignored
	 */
	public void apply( IInlineElement[] elements, boolean notify) {
		apply( this, elements, notify);
	}
	
	
	/**
	 * Applies given inline elements to given paragraph fragment (gets them and sets the parent of them to the fragment.)
	 * @param fragment the fragment to apply to
	 * @param elements the elements to be applied
	 * @param notify currently ignored
	 */
	public static void apply( IStyleElement fragment, IInlineElement[] elements, boolean notify) {
		// Each element is lifted to its topmost ancestor that is still below the fragment's
		// parent, stopping at a Paragraph or at the root. That ancestor is then moved under the
		// fragment, so a nested element moves together with its wrappers.
		IStyleElement	parent = fragment.getStyleParent();
		// Several elements may share one ancestor; this set makes sure that ancestor is
		// re-parented only once.
		HashSet<IStyleElement>	redirected = new HashSet<IStyleElement>();
		for (IInlineElement e : elements) {
			IStyleElement	p = e;
			while (p.getStyleParent() != null && 
				   !(p.getStyleParent() instanceof Paragraph) &&
				   p.getStyleParent() != parent &&
				   !redirected.contains( p)) p = p.getStyleParent();
			if (!redirected.contains( p)) {
				redirected.add( p);
				p.setStyleParent( fragment, true);
			}
		}
	}
	
	
	public String toString() {
		String	content = getContentText();
		// Gives e.g. "b: text", or "#no content#" when there is no content text.
		return (tagName != null ? tagName + ": " : "") + ((content != null) ? content : "#no content#");
	}
	
	
	public IContentElement[] getContent() {
		return getContent( this);
	}
	
	
	public static boolean isFragment( IStyleElement fragment, String tagName) {
		return fragment instanceof ParagraphFragment && fragment.getTagName().equals( tagName);
	}
	
	
	@Override
	public String getTooltipText() { 
		// A single index entry is shown as plain HTML, several as a bullet list. With none, the
		// inherited tooltip is used.
		IndexEntry[] entries = getIndexEntries();
		if (entries != null && entries.length > 0) {
			if (entries.length == 1) return "<html>" + entries[0].getAsHtmlMarkup() + "</html>";
			StringBuilder	b = new StringBuilder( "<html><ul style=\"margin: 0pt; margin-left: 15pt\">");
			for (IndexEntry e : entries) b.append( "<li>" + e.getAsHtmlMarkup());
			b.append( "</ul></html>");
			return b.toString();
		}
		return super.getTooltipText();
	}
}
