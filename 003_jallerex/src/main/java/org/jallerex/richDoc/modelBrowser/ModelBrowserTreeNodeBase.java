/*
 * Base class for browser tree nodes. It keeps the parent link and a children list that subclasses
 * fill. Subclasses supply the paragraph, icon and ID. toString returns the paragraph's text, and
 * getElement defaults to null for nodes that wrap no content element.
 */
package org.jallerex.richDoc.modelBrowser;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.swing.MyTreeNode;

public abstract class ModelBrowserTreeNodeBase implements MyTreeNode<ModelBrowserTreeNodeBase>
{
	/**
	 * Null means the children have not been built yet; ModelBrowserTreeNode relies on this.
	 */
	protected ArrayList<ModelBrowserTreeNodeBase> children;
	private ModelBrowserTreeNodeBase parent;

	protected ModelBrowserTreeNodeBase(ModelBrowserTreeNodeBase parent)
	{
		this.parent = parent;
	}

	protected ModelBrowserTreeNodeBase()
	{
	}

	@Override
	public ModelBrowserTreeNodeBase getParent()
	{
		return parent;
	}

	abstract public Paragraph getParagraph();
	
	abstract public Icon getIcon();

	@Override
	public String toString()
	{
		return getParagraph().toString();
	}

	abstract public String getId();

	public IContentElement getElement()
	{
		return null;
	}
}
