package org.web3d.x3d.sai;

import org.w3c.dom.Element;

/**
 * Stand-in (see BrowserFactory): a rotation field (axis x, y, z and angle).
 */
public class SFRotation extends X3DField {
	SFRotation(Element element, String name) {
		super(element, name);
	}
}
