/*
 * Gives a country's display name: for Czech it comes from this package's resources through
 * MyLocalizable, and for any other language from the JDK's Locale.getDisplayCountry.
 */
package org.jallerex.i18n.geog.countries;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;

public class Countries {

    public static String getDisplayCountry(String countryCode, Locale inLocale) {
	if ("cs".equals(inLocale.getLanguage())) {
            return MyLocalizable.s(Countries.class, inLocale, countryCode);
        } else {
            return new Locale("", countryCode).getDisplayCountry(inLocale);
        }
    }
}
