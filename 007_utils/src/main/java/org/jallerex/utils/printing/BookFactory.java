/*
 * Supplies a Pageable for printing together with a title for it.
 */
package org.jallerex.utils.printing;

import java.awt.print.Pageable;

public interface BookFactory {
	
	Pageable createPageable();
	String getTitle();
}
