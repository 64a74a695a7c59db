package org.web3d.x3d.sai;

/**
 * Stand-in (see BrowserFactory): told of the browser's events.
 */
public interface BrowserListener {
	void browserChanged(BrowserEvent evt);
}
