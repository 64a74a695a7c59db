package org.web3d.x3d.sai;

import org.w3c.dom.Element;

/**
 * Stand-in (see BrowserFactory): a node of a scene; its fields are the element's attributes.
 */
public class X3DNode {
	private final Element element;

	X3DNode(Element element) {
		this.element = element;
	}

	public String getNodeName() {
		return element.getTagName();
	}

	/**
	 * The rotation and orientation fields are rotations, the others vectors.
	 */
	public X3DField getField(String name) {
		if ("rotation".equals(name) || "orientation".equals(name))
			return new SFRotation(element, name);
		return new SFVec3f(element, name);
	}
}
