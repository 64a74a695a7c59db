/*
 * Font size choices for LaTeX export; getTitle looks up a localized title using the constant name
 * as key.
 */
package org.jallerex.richDoc.io.export.latex;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

public enum LatexFontSize implements TitleProvider {

    pt10,
    pt11,
    pt12;

    @Override
    public String getTitle(Locale locale) {
        return MyLocalizable.s(getClass(), locale, toString());
    }

}
