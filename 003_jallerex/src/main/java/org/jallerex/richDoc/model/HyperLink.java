/*
 * Paragraph fragment linking its content to a target, which may be a document element, an
 * id-bearing object, a Runnable action or an external object. On XML load the handler reads the
 * options, queues an ElementReference that resolves the target id once loading is done and, for
 * non-editable links, swaps an empty placeholder word for the auto text. XML output stores either
 * the target id or an external-object index; HTML output wraps the content in an a element.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.HyperLinkView;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Fragment that links its content to an {@link IHyperlinkTarget}. A link whose content is not
 * editable shows generated text, the auto text, which names the target; it is not saved but made
 * again when the document is loaded.
 */
public class HyperLink extends ParagraphFragment implements IHtmlRefProvider
{
	/**
	 * May be null; getAutoText then shows "??" and getHtmlRef and getHtmlTitle give null.
	 */
	private IHyperlinkTarget target;
	/**
	 * Passed unchanged to the target's getHyperlinkText.
	 */
	private String morph;
	private Capitalization capitalization = Capitalization.def;
	/**
	 * Defaults to true; only false is written to XML.
	 */
	private boolean includeTargetName = true;
	/**
	 * When false, areChildrenEditable is false and the content comes from the auto text.
	 */
	private boolean contentEditable = true;

	public HyperLink(String tagName, IStyleElement parent)
	{
		super(tagName, parent);
	}

	public HyperLink(IStyleElement parent, IHyperlinkTarget target)
	{
		super("hyperLink", parent);
		this.target = target;
	}

	/**
	 * Creates a link whose content is the auto text of the target.
	 */
	public static HyperLink createNew(IStyleElement parent, IHyperlinkTarget target)
	{
		HyperLink link = new HyperLink(parent, target);
		link.contentEditable = false;
		return link;
	}

	public static class XmlHandler extends ParagraphFragment.XmlHandler
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
			final HyperLink link = (HyperLink) fragment;
			link.morph = attributes.getValue("morph");
			link.capitalization = Capitalization.fromString(attributes.getValue("capitalization"));
			// Any value other than "false", including a missing attribute, gives true.
			link.includeTargetName = !"false".equals(attributes.getValue("includeTargetName"));
			link.contentEditable = !"false".equals(attributes.getValue("editable"));
			String object = attributes.getValue("object");
			// "object" is an index into the context's external objects; a non-numeric value throws
			// NumberFormatException.
			if (object != null)
				link.target = context.getExternalObjects()[Integer.parseInt(object)];
			final String target = attributes.getValue("target");
			final ElementProxy proxy = context.getElementProxy(target);
			final Paragraph para = getParagraph(link);
			// The auto text goes where this placeholder stands once the target is known.
			final Word placeholder = new Word(link, "");
			// Editable links keep their saved content, so only non-editable ones get a placeholder
			// to be replaced.
			if (!link.contentEditable)
				para.addChild(placeholder);
			final DocumentBuildContext ctx = context;
			context.getReferences().add(new ElementReference()
			{
				@Override
				public void update(Serializer serializer)
				{
					// Resolution order: object registered by the serializer, then the element
					// proxy found at load time, then a table-of-contents node. A result that is
					// not an IHyperlinkTarget is wrapped in a PreserveIdTarget so the id survives
					// a later save. Without a target id, the target from "object" stays.
					if (target != null)
					{
						Object t = serializer.getObject(target);
						if (t == null)
							t = proxy;
						if (t == null && ctx.getExternals().getToc() != null)
							t = ctx.getExternals().getToc().locateNode(target);
						link.target = t instanceof IHyperlinkTarget ? (IHyperlinkTarget) t : new PreserveIdTarget(target);
					}
					// If the placeholder is at index 2, it is removed and the auto text is parsed
					// in starting at index 2. A placeholder no longer in the paragraph gives -1
					// and nothing is inserted.
					int index = para.indexOf(placeholder);
					if (index >= 0)
					{
						para.removeChild(index, false);
						link.addAutoText(index);
					}
				}
			});
		}

		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale)
		{
			return new HyperLink(tagName, parent);
		}
	}

	@Override
	public void openXml(WriteXmlContext context)
	{
		super.openXml(context);
		String id = null;
		if (target instanceof IStyleElement)
			id = ((IStyleElement) target).getID();
		else if (target instanceof IdProvider)
			id = ((IdProvider) target).getID();
		// A target that yields an id is saved by id; otherwise it is added to the external objects
		// and its index is saved. includeTargetName and editable are given a value only when
		// false.
		context.getWriter().writeAttrs("target", id,
				"object", target != null && id == null ? String.valueOf(context.addExternalObject(target)) : null,
				"morph", morph,
				"capitalization", capitalization.toStringDef(),
				"includeTargetName", includeTargetName ? null : "false",
				"editable", contentEditable ? null : "false");
	}

	@Override
	public void openHtml(WriteHtmlContext context)
	{
		// href is null for action targets; title is the target's tooltip.
		context.getWriter().writeStartElement("a", XmlContentType.MIXED, "href", getHtmlRef(), "title", getHtmlTitle());
	}

	@Override
	public void closeHtml(XmlWriter writer)
	{
		writer.writeEndElement("a");
	}

	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles)
	{
		return new HyperLinkView(this, parent, styles);
	}

	public IHyperlinkTarget getTarget()
	{
		return target;
	}

	public void setTarget(IHyperlinkTarget target)
	{
		this.target = target;
		fireContentChanged();
	}

	/**
	 * The target if it is an element of a loaded document, otherwise null.
	 */
	public IContentElement getTargetContent()
	{
		return target instanceof IContentElement ? (IContentElement) target : null;
	}

	/**
	 * A target that is itself an action is run instead of navigated to.
	 */
	public Runnable getAction()
	{
		return target instanceof Runnable ? (Runnable) target : null;
	}

	public String getAutoText()
	{
		String text = target != null ? target.getHyperlinkText(includeTargetName, morph, getLocale()) : null;
		// A null target or null text becomes "??" before capitalization is applied.
		return capitalization.apply(text != null ? text : "??");
	}

	/**
	 * Inserts the auto text into the paragraph at index, formatted by this link.
	 */
	public void addAutoText(int index)
	{
		// This link is passed as the formatting parent, so the parsed words take its style.
		getParagraph().parseLine(getAutoText(), this, index);
	}

	public void setContentEditable(boolean contentEditable)
	{
		this.contentEditable = contentEditable;
		fireContentChanged();
	}

	@Override
	public boolean areChildrenEditable()
	{
		// Both this link and the superclass must allow editing.
		return contentEditable && super.areChildrenEditable();
	}

	public boolean isIncludeTargetName()
	{
		return includeTargetName;
	}

	public boolean includeTargetName()
	{
		return includeTargetName;
	}

	public void setIncludeTargetName(boolean includeTargetName)
	{
		this.includeTargetName = includeTargetName;
		fireContentChanged();
	}

	public String getMorph()
	{
		return morph;
	}

	public void setMorph(String morph)
	{
		this.morph = morph;
		fireContentChanged();
	}

	public Capitalization getCapitalization()
	{
		return capitalization;
	}

	public void setCapitalization(Capitalization capitalization)
	{
		this.capitalization = capitalization;
		fireContentChanged();
	}

	@Override
	public String getHtmlRef()
	{
		// A target that is a Runnable gets no href, since it is run rather than navigated to.
		return target != null && getAction() == null ? target.getHtmlRef() : null;
	}

	@Override
	public String getHtmlTitle()
	{
		return target != null ? target.getTooltipText() : null;
	}

	@Override
	public String getHtmlTarget()
	{
		return null;
	}
}
