/*
 * Choices for how LaTeX output is finished after export; getTitle localizes each constant by its
 * name.
 */
package org.jallerex.richDoc.io.export.latex;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

public enum Finishing  implements TitleProvider {

    none,
    dvi,
    postScript,
    pdf;

    @Override
    public String getTitle(Locale locale) {
        return MyLocalizable.s(getClass(), locale, toString());
    }

}
