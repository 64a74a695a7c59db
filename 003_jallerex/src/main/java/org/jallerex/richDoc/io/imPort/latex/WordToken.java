/*
 * A token for a run of letters or a single other character, with an optional source range; static
 * helpers test whether any token is a given word or a one-character digit.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.util.Collection;

import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class WordToken implements RangedToken
{
    private String text;
    private IntRange fileRange;
    
    public WordToken(String text)
    {
    	this(text, null);
    }
    
    public WordToken(String text, IntRange fileRange)
    {
        this.text = text;
        this.fileRange = fileRange;
    }

	public IntRange getFileRange()
	{
		return fileRange;
	}
	
    public String getText()
    {
        return text;
    }

    public String toString()
    {
        return StringUtils.replaceControlChars(text);
    }
    
    /**
     * Equality looks only at the text, so the same word at two file positions compares equal.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof WordToken && text.equals(((WordToken) obj).text);
    }
    
    public static boolean isWord(Token token, String text)
    {
        return token instanceof WordToken && ((WordToken) token).getText().equals(text);
    }
    
    public static boolean isWord(Token token, Collection<String> texts)
    {
        return token instanceof WordToken && texts.contains(((WordToken) token).getText());
    }

    /**
     * True only for a word of exactly one digit character, such as "7" but not "42".
     */
    public static boolean isDigit(Token token)
    {
        if(token instanceof WordToken)
        {
            String text = ((WordToken) token).getText();
            return text.length() == 1 && Character.isDigit(text.charAt(0));
        }
        return false;
    }


}
