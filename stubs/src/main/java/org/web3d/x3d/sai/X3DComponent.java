package org.web3d.x3d.sai;

/**
 * Stand-in for an X3D browser's Swing component (see BrowserFactory).
 */
public interface X3DComponent {
	ExternalBrowser getBrowser();
}
