/*
 * A browser tree node that wraps one content element. getChildren builds its child nodes lazily
 * from those children of a compound element that the browser type accepts. addMissingChildren and
 * removeExtraChildren compare an already built child list with the element's current children and
 * fire insert or remove events on the tree model. Both do nothing while the children have never
 * been built. getParagraph builds the text shown for the row.
 */
package org.jallerex.richDoc.modelBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.ITitledElement;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.search.Window;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.swing.TreeModelBase;

public class ModelBrowserTreeNode extends ModelBrowserTreeNodeBase
{
	private IContentElement element;

	private ModelBrowserType type;

	ModelBrowserTreeNode(ModelBrowserTreeNodeBase parent, IContentElement element,
			ModelBrowserType type)
	{
		super(parent);
		this.element = element;
		this.type = type;
	}

	/**
	 * Root node: the base constructor without arguments leaves the parent null.
	 */
	public ModelBrowserTreeNode(Page rootPage, ModelBrowserType type)
	{
		this.element = rootPage;
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public void addMissingChildren(TreeModelBase<ModelBrowserTreeNodeBase> model)
	{
		// Nothing to reconcile before the first expansion, because getChildren builds a fresh list
		// later.
		if (children == null)
		{
			return;
		}
		int c = 0;

		ArrayList<ModelBrowserTreeNode> addedChildren = new ArrayList<ModelBrowserTreeNode>();
		ArrayList<Integer> indices = new ArrayList<Integer>();

		// The double cast through the raw type assumes the element is compound and lets its
		// children be iterated as IContentElement.
		for (IContentElement child : (ICompoundContentElement<IContentElement>) (ICompoundContentElement) element)
		{
			if (!type.isBrowserObject(child))
			{
				continue;
			}

			// c counts the accepted children and points into the node list, so a new node is
			// inserted whenever the node at c wraps a different element. With nodes [A, C] and
			// children A, B, C: A matches at 0, B is inserted at 1 with index 1 recorded, and C
			// then matches at 2.
			if (c >= children.size()
					|| ((ModelBrowserTreeNode) children.get(c)).getElement() != child)
			{
				ModelBrowserTreeNode newNode = new ModelBrowserTreeNode(this, child, type);
				children.add(c, newNode);
				addedChildren.add(newNode);
				indices.add(c);
			}
			c++;
		}

		// The indices are ascending and refer to positions after insertion; one event covers all
		// the additions.
		model.fireItemsAdded(this, ArrayUtils.toIntArray(indices), addedChildren
				.toArray(new ModelBrowserTreeNode[addedChildren.size()]));
	}

	@SuppressWarnings("unchecked")
	public void removeExtraChildren(TreeModelBase<ModelBrowserTreeNodeBase> model)
	{
		if (children == null)
		{
			return;
		}

		ArrayList<ModelBrowserTreeNode> removedChildren = new ArrayList<ModelBrowserTreeNode>();
		ArrayList<Integer> indices = new ArrayList<Integer>();
		int c = 0;

		for (IContentElement child : (ICompoundContentElement<IContentElement>) (ICompoundContentElement) element)
		{
			if (!type.isBrowserObject(child))
			{
				continue;
			}

			// The loop moves past stale nodes until it finds the node for the current child, which
			// assumes every accepted child already has a node in the same order. With nodes [A, X,
			// B] and children A, B, index 1 (X) is recorded and B matches at 2.
			for (ModelBrowserTreeNode childNode = (ModelBrowserTreeNode) children.get(c);
					childNode.getElement() != child;
					childNode = (ModelBrowserTreeNode) children.get(c))
			{
				removedChildren.add(childNode);
				indices.add(c++);
			}
			c++;
		}

		// Nodes left after the last matched child wrap elements that no longer exist.
		if (c < children.size())
		{
			for (int i = c; i < children.size(); i++)
			{
				removedChildren.add((ModelBrowserTreeNode) children.get(i));
				indices.add(i);
			}
		}

		// Removing from the highest index down keeps the recorded original positions valid while
		// the list shrinks.
		for (int i = indices.size() - 1; i >= 0; i--)
		{
			children.remove((int) indices.get(i));
		}

		model.fireItemsRemoved(this, ArrayUtils.toIntArray(indices), removedChildren
				.toArray(new ModelBrowserTreeNode[removedChildren.size()]));
	}

	public boolean isInitialized()
	{
		return children != null;
	}

	@Override
	public List<ModelBrowserTreeNodeBase> getChildren()
	{
		// Leaf elements report an empty list and never set children, so isInitialized stays false
		// for them.
		if (!(element instanceof ICompoundContentElement))
		{
			return Collections.emptyList();
		}

		if (children == null)
		{
			children = new ArrayList<ModelBrowserTreeNodeBase>();
			ICompoundContentElement<?> comp = (ICompoundContentElement<?>) element;
			for (int i = 0; i < comp.getChildCount(); i++)
			{
				if (type.isBrowserObject(comp.getChild(i)))
				{
					children.add(new ModelBrowserTreeNode(this, comp.getChild(i), type));
				}
			}
		}
		return children;
	}

	/**
	 * A single template that is cloned for each replacement, so the same InlineMath instance is
	 * never inserted in several places.
	 */
	private final static InlineMath CRLF = crlf();

	@Override
	public Paragraph getParagraph()
	{
		if (element instanceof ITitledElement)
		{
			ITitledElement titled = (ITitledElement) element;
			String code = titled.getHyperlinkText(true, null, null);
			// An available hyperlink code comes before the title, separated by two spaces, and the
			// whole string is parsed as markup.
			return Paragraph.fromMarkup((code != null ? code + "  " : "") + titled.getTitle());
		}

		if (element instanceof Paragraph)
		{
			// The paragraph is cloned so that truncating it and swapping out breaks never touches
			// the document's own paragraph.
			Paragraph para = CloneContext.clone((Paragraph) element);
			para.externalize(ContentElement.getDocument(element));

			Window<IInlineElement> window = new Window<IInlineElement>(120);
			int windowEnd = 0;
			// Window.fits decides how many leading inline elements are kept, and the first one
			// that does not fit ends the scan.
			for (IInlineElement c : para)
			{
				if (window.fits(c))
				{
					window.add(c);
				}
				else
				{
					break;
				}
				windowEnd++;
			}

			// For example, with 10 children and windowEnd 6, children 6 to 9 are removed and "..."
			// is appended.
			if (windowEnd < para.getChildCount())
			{
				para.removeChildren(windowEnd, para.getChildCount());
				para.parseLine("...", null);
			}

			for (int i = 0; i < para.getChildCount(); i++)
			{
				if (para.getChild(i) instanceof Break)
				{
					// Breaks become the crlf symbol so that the row shows a marker instead of a
					// line break.
					para.replaceNoNotify(i, CloneContext.clone(CRLF));
				}
			}
			para.setTagName("p");
			return para;
		}

		// A list item that holds exactly one paragraph is shown as a clone of that paragraph.
		if (isSingleParaListItem(element))
		{
			return (Paragraph) CloneContext.clone(((ListItem) element).getChild(0));
		}

		return Paragraph.createNormalParagraph(element.toString());
	}

	private boolean isSingleParaListItem(IContentElement element)
	{
		if (!(element instanceof ListItem))
		{
			return false;
		}

		ListItem item = (ListItem) element;
		return item.getChildCount() == 1 && item.getChild(0) instanceof Paragraph;
	}

	private static InlineMath crlf()
	{
		InlineMath math = InlineMath.createNew();
		math.getRow().addChild(SymbolBox.createNew("crlf"));
		return math;
	}

	@Override
	public Icon getIcon()
	{
		return element.getIcon();
	}

	@Override
	public IContentElement getElement()
	{
		return element;
	}

	@Override
	public String getId()
	{
		// Gives null for elements without an ID.
		return element.hasID() ? element.getID() : null;
	}
}
