/*
 * Fill kinds stored as lowercase strings in XML, with null text read back as empty.
 */
package org.jallerex.richDoc.model;

public enum InlineFillType
{
	empty,
	dots;

	@Override
	public String toString()
	{
		return super.toString().toLowerCase();
	}
	
	public static InlineFillType fromString(String text)
	{
		// Text that matches no constant makes valueOf throw IllegalArgumentException instead of
		// falling back to empty.
		return text != null ? valueOf(text) : InlineFillType.empty; 
	}
}
