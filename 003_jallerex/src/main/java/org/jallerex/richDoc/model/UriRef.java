/*
 * Represents a paragraph fragment that links its content to a URI. It is read from and written to
 * the rich-document XML, and it is emitted in HTML as an anchor. XmlHandler builds it from element
 * attributes. A nested "uri" child element can also supply the address, and that child is parsed
 * against a DummyUriFragment rather than another link. The openInBlank flag drives both the XML
 * attribute and the HTML "_blank" target, which getHtmlTarget also reports.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.UriRefView;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class UriRef extends ParagraphFragment implements IHtmlRefProvider
{
	public static class XmlHandler extends ParagraphFragment.XmlHandler
	{
		private UriRef ref;
		
		public XmlHandler(DocumentBuildContext context, IStyleElement pt, String tagName, Attributes attributes) 
		{
			super(context, pt, tagName, attributes);
			// createFragment below returns a UriRef, so this cast relies on the superclass having
			// stored that result in fragment.
			ref = (UriRef)this.fragment;
			
			ref.uri = attributes.getValue("uri");
			// Only the exact string "true" turns the flag on; a missing attribute or any other
			// value leaves it false.
			ref.openInBlank = "true".equals(attributes.getValue("openInBlank"));
		}
		
		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale)
		{
			// uri starts as null here; the constructor then fills it from the attributes.
			return new UriRef(parent, null);
		}

		@Override
		public IElementHandler startChildElement(final String tag, final Attributes attributes)
		{
			if ("uri".equals(tag))
			{
				return new ParagraphFragment.XmlHandler(context, element, tag, attributes) 
				{
					@Override
					public void characters(String characters)
					{
						// Text of a nested uri element replaces whatever the uri attribute set in
						// the constructor.
						UriRef.XmlHandler.this.ref.uri = characters;
					}
					
					@Override
					protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale)
					{
						// The child element gets a DummyUriFragment whose style parent is the link
						// being built, not a second UriRef.
						return new DummyUriFragment(UriRef.XmlHandler.this.ref);
					}
				};
			}
			else
				return super.startChildElement(tag, attributes);
		}
	}
	
	public static class DummyUriFragment extends ParagraphFragment
	{
		public DummyUriFragment(IStyleElement s)
		{
			super(null, s);
		}
	}
	
	private String uri;
	private boolean openInBlank;

	public UriRef(IStyleElement parent, String uri)
	{
		super("uriRef", parent);
		this.uri = uri;
	}

	@Override
	public void openXml(WriteXmlContext context)
	{
		super.openXml(context);

		// openInBlank is passed as null rather than "false" when off, and the handler reads back
		// only "true".
		context.getWriter().writeAttrs("uri", uri,
				"openInBlank", openInBlank ? "true" : null);
	}
	
	@Override
	public void openHtml(WriteHtmlContext context)
	{
		// The href passes through replaceChmLinkage, so the HTML link can differ from the stored
		// uri; the local variable shadows the field.
		String uri = context.replaceChmLinkage(this.uri);
		context.getWriter().writeStartElement("a", XmlContentType.MIXED, "href", uri, "class", "extHref", "target", openInBlank ? "_blank" : null);
	}
	
	@Override
	public void closeHtml(XmlWriter writer)
	{
		writer.writeEndElement("a");
	}
	
	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles st)
	{
		return new UriRefView(this, parent, st);
	}

	public String getUri()
	{
		return uri;
	}
	
	@Override
	public String getHtmlRef()
	{
		return uri;
	}

	/**
	 * Changing the uri fires a content change, but setOpenInBlank below does not.
	 */
	public void setUri(String uri)
	{
		this.uri = uri;
		fireContentChanged();
	}

	public void setOpenInBlank(boolean openInBlank)
	{
		this.openInBlank = openInBlank;
	}

	public boolean getOpenInBlank()
	{
		return openInBlank;
	}

	@Override
	public String getHtmlTitle()
	{
		return null;
	}
	
	@Override
	public String getHtmlTarget()
	{
		return openInBlank ? "_blank" : null;
	}
}
