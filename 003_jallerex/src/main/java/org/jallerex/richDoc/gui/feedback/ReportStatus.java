/*
 * Lists the statuses a feedback report can have, each localized by looking up its constant name
 * under this enum's class.
 */
package org.jallerex.richDoc.gui.feedback;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

public enum ReportStatus implements TitleProvider
{
	pending, bugInProgress, rfeInProgress, duplicate, notABug, fixed,
	cannotReproduce;

	public String getTitle(Locale locale)
	{
		return MyLocalizable.s(getClass(), locale, toString());
	}
}
