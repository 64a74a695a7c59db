package org.web3d.x3d.sai;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in (see BrowserFactory): a scene loaded from an X3D file.
 */
public class X3DScene {
	private final Document document;

	X3DScene(Document document) {
		this.document = document;
	}

	/**
	 * The node whose DEF is the name, or null.
	 */
	public X3DNode getNamedNode(String name) {
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (name.equals(e.getAttribute("DEF")))
				return new X3DNode(e);
		}
		return null;
	}

	/**
	 * The nodes directly inside the Scene element.
	 */
	public X3DNode[] getRootNodes() {
		ArrayList<X3DNode> nodes = new ArrayList<X3DNode>();
		NodeList scenes = document.getElementsByTagName("Scene");
		if (scenes.getLength() > 0)
			for (Node n = scenes.item(0).getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					nodes.add(new X3DNode((Element) n));
		return nodes.toArray(new X3DNode[nodes.size()]);
	}
}
