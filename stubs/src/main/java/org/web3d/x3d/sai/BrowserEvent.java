package org.web3d.x3d.sai;

/**
 * Stand-in (see BrowserFactory): an event of the browser, by its ID.
 */
public class BrowserEvent {
	public static final int INITIALIZED = 0;

	private final int id;

	public BrowserEvent(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
