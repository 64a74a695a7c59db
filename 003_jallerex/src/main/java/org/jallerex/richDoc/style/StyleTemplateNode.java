/*
 * Base of the style template tree: each node has a name, a parent group link, XML output, a name
 * test and a model-based filter. Cloning detaches the copy from its parent, so the cloning group
 * must attach it again.
 */
package org.jallerex.richDoc.style;

import java.io.IOException;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.xml.XmlWriter;

public abstract class StyleTemplateNode implements MyTreeNode<StyleTemplateNode>, Cloneable {
	private String name;
	
	/**
	 * Kept up to date by StyleTemplateGroup's addChild and removeChild.
	 */
	protected StyleTemplateGroup parent;

	public StyleTemplateNode getParent() {
		return parent;
	}
	
	public StyleTemplateNode(StyleTemplateGroup parent, String name) {
		this.name = name;
		this.parent = parent;
	}
	
	public abstract void write(XmlWriter writer) throws IOException ;
	
	public String getName() {
		return name;
	}

	public abstract boolean isLeaf();

	public String toString() {
		return name;
	}

	public abstract boolean hasValue(String propertyName);

	protected StyleTemplateNode clone() {
		try {
			StyleTemplateNode clone = (StyleTemplateNode)super.clone();
			clone.parent = null;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	protected abstract boolean filterImpl(IStyleElement model);
}
