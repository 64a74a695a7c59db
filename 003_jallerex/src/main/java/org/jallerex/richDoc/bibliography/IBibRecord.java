/*
 * Read contract shared by persistent BibRecord and in-memory BibRecordProxy, so both can be
 * rendered and written as XML alike.
 */
package org.jallerex.richDoc.bibliography;

import java.util.Locale;
import java.util.Set;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.utils.xml.XmlWriter;

public interface IBibRecord
{
	String getId();
	String getUserId();
	void writeXml(XmlWriter writer);
	BibType getType();
	String getParagraphText(Locale locale);
	String getValue(String field);
	Set<String> getKeys();
	String[] getValues(String key);
}
