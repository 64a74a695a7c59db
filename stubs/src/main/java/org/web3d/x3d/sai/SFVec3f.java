package org.web3d.x3d.sai;

import org.w3c.dom.Element;

/**
 * Stand-in (see BrowserFactory): a vector field (x, y, z).
 */
public class SFVec3f extends X3DField {
	SFVec3f(Element element, String name) {
		super(element, name);
	}
}
