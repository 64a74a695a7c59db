/*
 * A no-op IHyperlinkNavigatedListener, so subclasses override only the hyperlink callbacks they
 * need.
 */
package org.jallerex.richDoc;

public class HyperlinkNavigatedAdapter implements IHyperlinkNavigatedListener {

	@Override
	public void hyperlinkNavigated(RichView view, Object url) {
	}

	@Override
	public void hyperlinkEntered(RichView view, Object url) {
	}

	@Override
	public void hyperlinkExited(RichView view, Object url) {
	}
}
