/*
 * TitleProvider that returns the same given title for every locale.
 */
package org.jallerex.utils.lang;

import java.util.Locale;

public class ConstantTitleProvider implements TitleProvider
{
    private String title;

    public ConstantTitleProvider(String title)
    {
        this.title = title;
    }

    public String getTitle(Locale locale)
    {
        return title;
    }
}
