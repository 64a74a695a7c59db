/*
 * Three choices for when to run a simulation, each titled by localizing its own name.
 */
package net.ralvazo.jdc.batch;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

public enum RunSimulationMode implements TitleProvider
{
	never,
	outputOutOfDate,
	always;

	public String getTitle(Locale locale)
	{return MyLocalizable.s(getClass(), locale, toString());}
}
