/*
 * Represents a text word that can spell-check itself and be cloned down to the selected part of
 * its text. Spell checking uses the element's locale and may consult the next sibling in its
 * enclosing paragraph.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.WordView;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.spell.SpellChecker;

public class Word extends WordBase implements IInlineElement
{
	public Word(String text)
	{
		super(text);
	}
	
	public Word(IStyleElement styleParent, String text)
	{
		super(styleParent, text);
	}	
	
	@Override
	public void spellCheck()
	{
		// Only content words that start with a letter are checked; all others get the flag
		// cleared. With no locale, the flag keeps its previous value.
		if (isContentWord() && Character.isLetter(text.charAt(0)))
		{
			Locale locale = getLocale();
			
			if (locale != null)
			{
				spellingError = !SpellChecker.isCorrect(text, locale);
					
				if (spellingError)
				{
					Paragraph para = getParagraph();
					int i = para.indexOf(this);
					// A misspelled word followed by a sibling word that starts with "." is retried
					// with the dot appended. So "etc" before "." passes if "etc." is known.
					if (i < para.getChildCount() - 1)
					{
						IContentElement c = para.getChild(i + 1);
						if (c instanceof Word && ((Word)c).getText().startsWith("."))
						{
							spellingError = !SpellChecker.isCorrect(text + ".", locale);
						}
					}
				}		
			}			
		}
		else
			spellingError = false;
	}
	
	private Paragraph getParagraph()
	{
		// The paragraph is found by climbing style parents, not content parents.
		for (IStyleElement e = this; e != null; e = e.getStyleParent())
			if (e instanceof Paragraph)
				return (Paragraph)e;
		
		return null;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new WordView(this, parent, styles);
	}

	@Override
	public Word clone(CloneContext context)
	{
		Word clone = (Word)super.clone(context);

		// The text is cut to the selection range, so "hello" with range 1 to 3 becomes "el". With
		// no range, the full text is kept.
		IntRange range = context.getSelectionRange(this);
		if (range != null)
			clone.text = text.substring(range.getFrom(), range.getTo());
	
		return clone;
	}
}
