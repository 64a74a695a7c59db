package org.web3d.x3d.sai;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in (see BrowserFactory): loads scenes from X3D (XML) files.
 */
public class ExternalBrowser {
	private final List<BrowserListener> listeners = new CopyOnWriteArrayList<BrowserListener>();

	/**
	 * Loads the first of the URLs that can be read.
	 */
	public X3DScene createX3DFromURL(String[] urls) {
		RuntimeException failure = new IllegalArgumentException("no URL");
		for (String url : urls) {
			try (InputStream stream = new URL(url).openStream()) {
				return new X3DScene(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream));
			} catch (Exception e) {
				failure = new IllegalArgumentException("cannot load " + url, e);
			}
		}
		throw failure;
	}

	/**
	 * As a browser does once the new world runs, the listeners are told INITIALIZED later on the
	 * event thread.
	 */
	public void replaceWorld(X3DScene scene) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (BrowserListener listener : listeners)
					listener.browserChanged(new BrowserEvent(BrowserEvent.INITIALIZED));
			}
		});
	}

	public void addBrowserListener(BrowserListener listener) {
		listeners.add(listener);
	}

	public void removeBrowserListener(BrowserListener listener) {
		listeners.remove(listener);
	}
}
