/*
 * Callbacks for navigating to, entering and exiting a hyperlink in a RichView.
 */
package org.jallerex.richDoc;

public interface IHyperlinkNavigatedListener {
	
	void hyperlinkNavigated(RichView view, Object url);

	void hyperlinkEntered(RichView view, Object url);

	void hyperlinkExited(RichView view, Object url);

}
