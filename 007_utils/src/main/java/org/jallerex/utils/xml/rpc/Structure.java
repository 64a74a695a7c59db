/*
 * Base for structures that render themselves as markup, with shared date helpers where the literal
 * "null" stands for a null date in both directions.
 */
package org.jallerex.utils.xml.rpc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Structure {
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
	 * it.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS Z");
	
	public abstract String toMarkup();
	
	public static Date parseDate(String value) {
		try {
			if("null".equals(value)) return null;
			else synchronized (FORMAT) { return FORMAT.parse(value); }
		} catch (ParseException e) {
			// Text that cannot be parsed yields the current time rather than an error.
			return new Date();
		}
	}
	
	public static String toString(Date value) {
		synchronized (FORMAT) {
			return value != null ? FORMAT.format(value) : "null";
		}
	}
}
