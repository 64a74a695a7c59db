/*
 * Enumerates bibliography entry kinds. Each constant looks up its field specification and code in
 * the BibTypes registry. Titles and tooltips come from localized resources keyed by the constant
 * name. The LaTeX name is the sentence-cased constant name, except for webPage, which overrides
 * it. fromString and isValid parse names with valueOf, and fromString falls back to article.
 */
package org.jallerex.richDoc.bibliography.types;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.lang.TooltipProvider;
import org.jallerex.utils.text.CaseType;

public enum BibType implements TitleProvider, TooltipProvider
{
    inProceedings,
    proceedings,
    book,
    inBook,
    masterThesis, // In German: Diplomarbeit
    phdThesis, // In German: Dissertation
    inCollection,
    manual,
    techReport,
    booklet,
    journal,
    journalIssue,
    article,
    webPage {
        @Override
        public String getLatexName() {
            return "Misc";
        }
    },
    unpublished,
    misc,    
    unstructured;
        
    public BibTypeEntry getSpec()
    {
        return BibTypes.getInstance().getEntryByType(this);
    }

    @Override
    public String getTitle(Locale locale)
    {
        return MyLocalizable.s(getClass(), locale, this.toString());
    }

    @Override
    public String getTooltip(Locale locale)
    {
        // The tooltip key is the constant name plus "Title", so book is looked up as "bookTitle".
        return MyLocalizable.s(getClass(), locale, this.toString() + "Title");
    }

    public String getCode()
    {
        // This requires types.xml to define the constant. Otherwise getEntryByType returns null
        // and this call throws NullPointerException.
        return BibTypes.getInstance().getEntryByType(this).getCode();
    }

    public static BibType fromString(String value)
    {
        // Null and any name valueOf rejects both give article. valueOf is case-sensitive, so
        // "Book" also gives article.
        if (value == null)
            return article;
        try
        {
            return BibType.valueOf(value);
        }
        catch (Throwable e)
        {
            return BibType.article;
        }
    }
    
    
    public static boolean isValid(String type)
    {
        try
        {
            // A null type makes valueOf throw NullPointerException, which the catch turns into
            // false.
            BibType.valueOf(type);
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    public String getLatexName()
    {
        // webPage overrides this method with a fixed name. Every other constant derives its name
        // here from its own name.
        return CaseType.sentenceCase.apply(this.toString());
    }
}
