/*
 * Abstract Book whose subclasses must report their own page count.
 */
package org.jallerex.utils.printing;

import java.awt.print.Book;

public abstract class AbstractFilePrintable extends Book {

	public AbstractFilePrintable() {
		
	}

	@Override
	public abstract int getNumberOfPages();
}
