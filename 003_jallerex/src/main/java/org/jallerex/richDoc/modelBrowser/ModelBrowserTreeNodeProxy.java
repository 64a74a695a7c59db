/*
 * Builds a lazily expanded browser tree over a document's table of contents and its external
 * element proxies. Each node wraps a section proxy, an element proxy, or neither; the node from
 * the public constructor has neither and stands for the whole document. Children are computed on
 * the first request and kept in the inherited children list. For a section, external proxies whose
 * inner id matches it come first, followed by one node per section entry.
 */
package org.jallerex.richDoc.modelBrowser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;

public class ModelBrowserTreeNodeProxy extends ModelBrowserTreeNodeBase
{
	private SectionProxy section;

	private ElementProxy proxy;
	private Document document;

	public ModelBrowserTreeNodeProxy(Document document)
	{
		this.document = document;
	}

	private ModelBrowserTreeNodeProxy(Document document, ModelBrowserTreeNodeBase parent, ElementProxy proxy)
	{
		super(parent);
		this.document = document;
		this.proxy = proxy;
	}

	private ModelBrowserTreeNodeProxy(Document document, ModelBrowserTreeNodeBase parent, SectionProxy section)
	{
		super(parent);
		this.document = document;
		this.section = section;
	}

	@Override
	public Paragraph getParagraph()
	{
		// The private constructors set only one of section and proxy. A node with neither, which
		// is the document root, shows an empty paragraph.
		if (section != null) return Paragraph.fromMarkup(section.getDecoratedTitle());
		return proxy != null ? Paragraph.fromMarkup(proxy.getDecoratedTitle()) : Paragraph.createEmptyParagraph();
	}

	@Override
	public Icon getIcon()
	{
		if (section != null) return Section.SECTION_ICON;
		return proxy != null ? proxy.getIcon() : null;
	}

	@Override
	public List<ModelBrowserTreeNodeBase> getChildren()
	{
		// The list is cached after the first call, so later changes to the table of contents or
		// the externals are not seen by this node.
		if (children != null) return children;

		children = new ArrayList<ModelBrowserTreeNodeBase>();
		if (section != null)
		{
			addChildren(section);
		}
		else if (proxy != null)
		{
			// An element proxy gets children only if the table of contents has a node with the
			// same id; otherwise its list stays empty.
			SectionProxy section = document.getToc().locateNode(proxy.getID());
			if (section != null)
			{
				addChildren(section);
			}
		}
		else
		{
			SectionProxy toc = document.getToc();
			addChildren(toc);
		}
		return children;
	}

	private void addChildren(SectionProxy section)
	{
		for (ElementProxy proxy : document.getExternals().getElementProxyIndex().values())
		{
			if (section.getID().equals(proxy.getInnerId()))
			{
				// Skips a proxy whose own id equals the section id, so a section never lists
				// itself as its own child.
				if (!proxy.getID().equals(section.getID()))
				{
					children.add(new ModelBrowserTreeNodeProxy(document, this, proxy));
				}
			}
		}

		for (SectionProxy proxy : section)
		{
			// The entry for the document's root section becomes a ModelBrowserTreeNode filtered by
			// TARGETS, not a proxy node.
			if (proxy.getID().equals(document.getRootSection().getID()))
			{
				children.add(new ModelBrowserTreeNode(this, document.getRootSection(), ModelBrowserType.TARGETS));
			}
			else
			{
				// Prefers the external element proxy registered under the same id and falls back
				// to wrapping the section proxy itself.
				ElementProxy elementProxy = document.getExternals().getElementProxyIndex().get(proxy.getID());
				if (elementProxy != null)
				{
					children.add(new ModelBrowserTreeNodeProxy(document, this, elementProxy));
				}
				else
				{
					children.add(new ModelBrowserTreeNodeProxy(document, this, proxy));
				}
			}
		}
	}

	@Override
	public String getId()
	{
		// The id is resolved in a different order from getParagraph: proxy first, then section,
		// then the document's own id for the root node.
		if (proxy != null)
		{
			return proxy.getID();
		}
		else if (section != null)
		{
			return section.getID();
		}
		else
		{
			return document.getID();
		}
	}
}
