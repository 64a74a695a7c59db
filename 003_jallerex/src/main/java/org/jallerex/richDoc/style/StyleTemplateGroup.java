/*
 * Inner node of the style template tree, holding an ordered list of child groups and items.
 * Besides tree access and XML output, it derives two trimmed copies. getUnusedItems keeps the
 * items whose names a given Style lacks and prunes empty subgroups. filter keeps only the items
 * relevant to the model of every given view, and removes groups left empty by that.
 */
package org.jallerex.richDoc.style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.xml.XmlWriter;

public class StyleTemplateGroup extends StyleTemplateNode {
	
	public StyleTemplateGroup(StyleTemplateGroup parent, String name) {
		super(parent, name);
	}

	private ArrayList<StyleTemplateNode> children = new ArrayList<StyleTemplateNode>();
	
	public void write(XmlWriter writer) throws IOException {
		writer.writeStartElement("group", "name", getName());
		for(StyleTemplateNode node : children) {
			node.write(writer);
		}
		writer.writeEndElement("group");
	}
	
	/**
	 * Re-parents the node to this group; the field is set directly because both classes share the
	 * package.
	 */
	void addChild(StyleTemplateNode node) {
		children.add(node);
		node.parent = this;
	}
	
	public boolean hasValue(String propertyName) {
		for(StyleTemplateNode n : children) {
			if (n.hasValue(propertyName)) {
				return true;
			}
		}
		return false;
	}
	
	public List<StyleTemplateNode> getChildren() {
		return children;
	}

	public StyleTemplateNode removeChild(int index) {
		StyleTemplateNode child = children.remove(index);
		child.parent = null;
		return child;
	}

	public int getChildCount() {
		return children.size();
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public Object getChild(int index) {
		return children.get(index);
	}

	public int indexOf(Object child) {
		return children.indexOf(child);
	}

	/**
	 * Example: a group holding a, b and a subgroup with c, against a style whose names include a
	 * and c, yields a detached group holding only b. Items are copied, so the originals keep their
	 * parents.
	 */
	public StyleTemplateGroup getUnusedItems(Style style) {
		StyleTemplateGroup group = new StyleTemplateGroup(null, getName());
		for(StyleTemplateNode node : children) {
			if (node instanceof StyleTemplateItem) {
				StyleTemplateItem item = (StyleTemplateItem)node;
				if (!style.getNames().contains(item.getName())) {
					group.addChild(new StyleTemplateItem(group,item.getName(), item.getType(), item.isInheritable(), item.getVariant(), item.getDefValue()));
				}
			} else if (node instanceof StyleTemplateGroup) {
				StyleTemplateGroup subGroup = ((StyleTemplateGroup)node).getUnusedItems(style);
				if (!subGroup.isLeaf()) {
					group.addChild(subGroup);
				}
			}
		}
		return group;
	}
	

	/**
	 * Each view filters the same clone in turn, so a kept item must be relevant to every view's
	 * model; an empty array returns an unfiltered clone.
	 */
	public StyleTemplateGroup filter(IViewStyleElement[] views) {
		StyleTemplateGroup clone = clone();
		for(IViewStyleElement view : views) {
			clone.filterImpl(view.getModel());
		}
		return clone;
	}	
	
	protected boolean filterImpl(IStyleElement model) {
		Iterator<StyleTemplateNode> it = children.iterator();
		while(it.hasNext()) {
			if (!it.next().filterImpl(model)) {
				it.remove();
			}
		}
		// An emptied group reports false, so its own parent removes it too.
		return !children.isEmpty();
	}


	public StyleTemplateGroup clone() {
		// super.clone shares the children list, so a new list is built with each child cloned and
		// re-parented to the copy.
		StyleTemplateGroup clone = (StyleTemplateGroup)super.clone();
		clone.children = new ArrayList<StyleTemplateNode>(children.size());
		for(StyleTemplateNode n : children) {
			clone.addChild(n.clone());
		}
		return clone;
	}

	public void add(StyleTemplateNode node) {
		getChildren().add(node);
	}
}
