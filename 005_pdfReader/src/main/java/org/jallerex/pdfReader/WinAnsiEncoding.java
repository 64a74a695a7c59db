/*
 * Names a character by prefixing a slash, so 'A' gives "/A".
 */
package org.jallerex.pdfReader;

public class WinAnsiEncoding implements IPdfEncoding
{

	public WinAnsiEncoding()
	{
	}

	@Override
	public String getNameForChar( char c)
	{
		return "/" + c;
	}
}
