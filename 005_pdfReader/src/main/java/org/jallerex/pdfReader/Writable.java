/*
 * Serves as the base for PDF objects that write themselves to an OutputStream as ISO-8859-1 text.
 * writeValue picks the output by the value's type: strings, integers and booleans through
 * toString, null as the word null, doubles with at most four decimals, and nested entities through
 * their own write, failing with an IOException on any other type.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jallerex.utils.lang.StringUtils;

public abstract class Writable implements IPdfEntity
{
	protected void writeRef( OutputStream outStream, int index) throws IOException
	{
		// Emits an object header with generation 0, such as "5 0 obj" for index 5.
		write( outStream, index + " 0 obj\n");
	}
	
	protected static void write( OutputStream outStream, byte[] bytes) throws IOException
	{
		outStream.write( bytes);
	}

	protected static void write( OutputStream outStream, String text) throws IOException
	{
		outStream.write( StringUtils.getBytes( text, charset));
	}

	private static final Charset charset = Charset.forName( "iso-8859-1");

	/**
	 * Locale.US keeps the decimal separator a dot whatever the default locale, and the pattern
	 * drops trailing zeros: 2.50 prints as 2.5, 3.0 as 3 and 0.123456 as 0.1235.
	 */
	protected static DecimalFormat FORMAT = new DecimalFormat(
			"0.####", new DecimalFormatSymbols(Locale.US));

	public static void writeValue( OutputStream outStream, Object value) throws IOException
	{
		if ( value instanceof String ||
				value instanceof Integer ||
				value instanceof Boolean)
		{
			write( outStream, value.toString());
		}
		else if ( value == null)
			write( outStream, "null");
		else if ( value instanceof Double)
			write( outStream, FORMAT.format((Double) value));
		else if ( value instanceof IPdfEntity)
			((IPdfEntity)value).write( outStream);
		else throw new IOException( "Invalid value: " + value.getClass().getName());
	}

	@Override
	public Writable clone()
	{
		try
		{
			return (Writable)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			throw new IllegalStateException();
		}
	}
}
