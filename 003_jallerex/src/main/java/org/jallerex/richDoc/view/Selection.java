/*
 * Pairs the caret with an optional anchor, the other end of a selected range. A null anchor means
 * a bare caret, and isNull treats a missing selection and a missing caret alike.
 */
package org.jallerex.richDoc.view;

public class Selection
{
	private Caret caret;
	
	private Caret anchor;
	
	public Selection(Caret caret, Caret anchor)
	{
		this.caret = caret;
		this.anchor = anchor;
	}

	public Selection(Caret caret)
	{
		this.caret = caret;
	}

	public Caret getCaret()
	{
		return caret;
	}

	public Caret getAnchor()
	{
		return anchor;
	}
	
	public static boolean isNull(Selection s)
	{
		return s == null || s.caret == null;
	}

	@Override
	public String toString()
	{
		if(caret == null)
		{
			return "null";
		}
		
		if(anchor == null)
		{
			return String.valueOf(caret);
		}
		
		return caret + " " + anchor;
	}
}
