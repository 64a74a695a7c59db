/*
 * Callback that paints a printed page's background, given its graphics, format and zero-based
 * index.
 */
package org.jallerex.richDoc.print;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;

public interface BackgroundPainter
{
	void paintPageBackground(Graphics2D graphics, PageFormat page, int pageIndex);
}
