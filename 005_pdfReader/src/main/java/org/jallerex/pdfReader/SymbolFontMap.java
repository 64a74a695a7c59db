/*
 * Looks up symbol-font characters in a KeyMap keyed by decimal character code, returning the
 * value's first char or 0 when absent; loading adds a space for code 32.
 */
package org.jallerex.pdfReader;

import java.io.IOException;

import org.jallerex.utils.lang.KeyMap;

public class SymbolFontMap extends KeyMap
{
	public static SymbolFontMap getInstance()
	{
		return (SymbolFontMap)KeyMap.getInstance( SymbolFontMap.class);
	}
	
	public char get( char key)
	{
		String value = get( String.valueOf( (int)key));
		return value != null ? value.charAt( 0) : 0;
	}

	@Override
	protected void load() throws IOException
	{
		super.load();
		
		data.put( "32", " ");
	}
}
