package org.web3d.x3d.sai;

import org.w3c.dom.Element;

/**
 * Stand-in (see BrowserFactory): a field of a node, kept as the element's attribute.
 */
public class X3DField {
	private final Element element;
	private final String name;

	X3DField(Element element, String name) {
		this.element = element;
		this.name = name;
	}

	/**
	 * Written as the values separated by spaces, as X3D files hold them.
	 */
	public void setValue(float[] value) {
		StringBuilder text = new StringBuilder();
		for (float v : value)
			text.append(text.length() > 0 ? " " : "").append(v);
		element.setAttribute(name, text.toString());
	}
}
