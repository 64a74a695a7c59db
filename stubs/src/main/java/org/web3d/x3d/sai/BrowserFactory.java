package org.web3d.x3d.sai;

import java.util.Map;

import javax.swing.JPanel;

import org.web3d.browser.BrowserComponent;

/**
 * Stand-in for an X3D browser, which no package on Maven Central serves. An X3D browser is a
 * renderer, which this suite does not rebuild: the component loads X3D scenes, whose named nodes
 * and fields can be read and set, and reports them initialized, but draws no 3D view. The
 * browser's parameters are ignored.
 */
public class BrowserFactory {
	public static X3DComponent createX3DComponent(Map<String, Object> params) {
		return new Component();
	}

	private static class Component extends JPanel implements X3DComponent, BrowserComponent {
		private final ExternalBrowser browser = new ExternalBrowser();

		public ExternalBrowser getBrowser() {
			return browser;
		}

		public void stop() {
			// Nothing runs in the background.
		}
	}
}
