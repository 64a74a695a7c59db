package org.web3d.browser;

/**
 * Stand-in for the component side of an X3D browser, which no package on Maven Central serves.
 * An X3D browser is a renderer, which this suite does not rebuild: see org.web3d.x3d.sai.
 */
public interface BrowserComponent {
	void stop();
}
