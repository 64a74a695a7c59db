package org.jallerex.richDoc.view;

import java.awt.Graphics2D;

import org.jallerex.richDoc.RichView;

/**
 * Supplies the graphics and the printing and editable flags used while measuring.
 */
public interface IMeasureContext
{
	RichView getRichView();

	Graphics2D getGraphics();

	boolean isPrinting();

	boolean isEditable();

	/**
	 * Get the value of the page number field, if the current measurement model
	 * has any.
	 * 
	 * @param templateSpec
	 *            the page number template
	 * @return the page number as a string
	 */
	String getPageNumber(String templateSpec);
}
