/*
 * Gives tooltip text for the requested locale.
 */
package org.jallerex.utils.lang;

import java.util.Locale;

public interface TooltipProvider
{
	public String getTooltip(Locale locale);
}
