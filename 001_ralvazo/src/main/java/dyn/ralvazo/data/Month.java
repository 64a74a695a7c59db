/*
 * Represents a year and a 1-based month. It is parsed from a dash-separated string or from XML
 * attributes, written as a month element, and shown as an abbreviated month name with a four-digit
 * year in the default locale.
 */
package dyn.ralvazo.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class Month extends Structure
{
	public int year;
	public int month;

	public Month()
	{}
	
	public Month(int year, int month)
	{
		this.year = year;
		this.month = month;
	}
	
	public Month(Attributes attributes)
	{
		year = Integer.parseInt(attributes.getValue("year"));
		month = Integer.parseInt(attributes.getValue("month"));
	}

	public static Month fromString(String month)
	{
		// Exactly two tokens are required, so text with no dash or with extra dashes returns null.
		// A non-numeric token throws NumberFormatException from parseInt.
		String[] tokens = month.split("-");
		if (tokens.length != 2)
			return null;
		return new Month(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
	}

	public String toString()
	{
		Calendar calendar = Calendar.getInstance();
		// first day, so that a short month does not roll over into the next one
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		// Calendar months count from zero, so month 3 becomes index 2 and, in an English locale,
		// formats as "Mar" followed by the year.
		calendar.set(Calendar.MONTH, month - 1);
		return new SimpleDateFormat("MMM yyyy").format(calendar.getTime());
	}
	
	public boolean isCurrent()
	{
		Calendar calendar = Calendar.getInstance();
		// Adds one to Calendar's zero-based month so it can be compared with the 1-based field.
		if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month)
			return true;
		return false;
	}

	public String toMarkup()
	{
		XmlBuffer buffer = new XmlBuffer();
		writeXml(buffer);
		return buffer.toString();
	}
	
	public static class Factory implements StructureFactory
	{
		public IElementHandler buildStructure(Attributes attributes, Object[] dest)
		{
			dest[0] = new Month(attributes);
			return ElementHandlerAdapter.NOP;
		}
	}

	public void writeXml(XmlWriter writer)
	{
		writer.writeElement("month", new String[]{ "year", String.valueOf(year), "month", String.valueOf(month) });
	}
}
