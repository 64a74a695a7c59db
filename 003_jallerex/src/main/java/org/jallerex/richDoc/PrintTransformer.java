/*
 * A hook that turns a Pageable into another Pageable for a given PageFormat.
 */
package org.jallerex.richDoc;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;

public interface PrintTransformer {
	Pageable transformPrint(Pageable doc, PageFormat format);
}
