package org.jallerex.richDoc.modelBrowser;

import org.jallerex.richDoc.model.IContentElement;

/**
 * A listener for selections within the {@link ModelBrowserPanel}.
 */
public interface ModelBrowserSelectionListener
{
	/**
	 * An element was selected.
	 * 
	 * @param element
	 *            The corresponding document model.
	 * @param preview
	 *            Whether the selection is only a preview.
	 */
	public void modelSelected(IContentElement element, boolean preview);
}
