/*
 * Gives a title string for the requested locale.
 */
package org.jallerex.utils.lang;

import java.util.Locale;

public interface TitleProvider
{
	public String getTitle(Locale locale);
}
