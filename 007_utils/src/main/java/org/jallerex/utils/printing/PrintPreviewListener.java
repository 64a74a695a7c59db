/*
 * Callback that takes a zero-based page index; the preview frame adds one to show it as a page
 * number.
 */
package org.jallerex.utils.printing;

public interface PrintPreviewListener {
	public void pageChanged(int pageIndex);
}
