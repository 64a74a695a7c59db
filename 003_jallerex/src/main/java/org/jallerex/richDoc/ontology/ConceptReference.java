/*
 * Represents an inline paragraph fragment that points to an ontology concept by URI, read from and
 * written to the uri attribute of a conceptRef element. The concept object is resolved lazily
 * through the global ConceptResolver and cached. A private sentinel marks a failed lookup so that
 * it is not retried. setUri clears this cache, while setConcept sets the concept and the URI
 * together. When no concept resolves, the tooltip falls back to the raw URI.
 */
package org.jallerex.richDoc.ontology;

import java.util.Locale;

import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.xml.sax.Attributes;

public class ConceptReference extends ParagraphFragment
{
	private String uri;

	private IConcept concept;
	
	public ConceptReference(IStyleElement parent)
	{
		super("conceptRef", parent);
	}

	public static class XmlHandler extends ParagraphFragment.XmlHandler
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);

			// The base handler has already created the fragment through createFragment, so the
			// cast holds. A missing attribute leaves uri null.
			ConceptReference concept = (ConceptReference) fragment;
			concept.uri = attributes.getValue("uri");
		}

		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new ConceptReference(parent);
		}
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("uri", getUri());
	}

	public String getUri()
	{
		return uri;
	}

	public void setConcept(IConcept concept)
	{
		this.concept = concept;
		// Keeps uri consistent with the concept so that it is written back on save; clearing the
		// concept also clears the URI.
		this.uri = (concept != null) ? concept.getUri() : null;
	}

	public IConcept getConcept()
	{
		if (concept == null)
		{
			concept = ConceptResolver.resolveConcept(uri);
			// A failed lookup is stored as the sentinel, so later calls skip the resolver until
			// setUri resets the cache; callers still receive null.
			if (concept == null) concept = UNRESOLVED_CONCEPT;
		}

		return concept != UNRESOLVED_CONCEPT ? concept : null;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
		// Drops the cached concept, including the unresolved sentinel, so the next getConcept call
		// resolves the new URI.
		this.concept = null;
		
	}

	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles)
	{
		return new ConceptReferenceView(this, parent, styles);
	}
	
	@Override
	public String getTooltipText()
	{
		IConcept concept = getConcept();
		// Falls back to the raw URI, which may be null, when no concept resolves.
		return concept != null ? concept.getTooltipText() : getUri();
	}

// constants:
	private static final IConcept UNRESOLVED_CONCEPT = new IConcept() {

		@Override
		public String getUri()
		{
			return null;
		}

		@Override
		public String getID()
		{
			return null;
		}

		@Override
		public String getTooltipText()
		{
			return null;
		}

		@Override
		public Object resolveConcept()
		{
			return null;
		}
	};

}
