package org.jallerex.richDoc.bibliography;

import org.jallerex.richDoc.bibliography.types.BibType;

/**
 * How records of one type are written: paragraph markup in which field tags stand for the record's
 * values.
 */
public class BibStyle
{
	private BibType type;
	private String pattern;

	public BibStyle(BibType type, String pattern)
	{
		this.type = type;
		this.pattern = pattern;
	}

	public BibType getType()
	{
		return type;
	}

	public String getPattern()
	{
		return pattern;
	}
}
