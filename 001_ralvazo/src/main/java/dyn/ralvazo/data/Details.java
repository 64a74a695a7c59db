/*
 * Keeps the name, time and exit code of the last submit plus a submit count. These are read from
 * and written as the attributes of one details element, with the date converted by Structure's
 * static helpers.
 */
package dyn.ralvazo.data;

import java.util.Date;

import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.xml.sax.Attributes;

public class Details
{
	private String lastSubmitName;
	private Date lastSubmitDate;
	private int lastSubmitExitCode;
	private int submitCount;

	public Details(Attributes attributes)
	{
		lastSubmitName = attributes.getValue("lastSubmitName");
		lastSubmitDate = Structure.parseDate(attributes.getValue("lastSubmitDate"));
		// Integer.parseInt throws NumberFormatException if lastSubmitExitCode or submitCount is
		// absent or not a whole number, because getValue then yields null or unparsable text.
		lastSubmitExitCode = Integer.parseInt(attributes.getValue("lastSubmitExitCode"));
		submitCount = Integer.parseInt(attributes.getValue("submitCount"));
	}
	
	public Details(String lastSubmitName, Date lastSubmitDate, int lastSubmitExitCode, int submitCount)
	{
		super();
		this.lastSubmitName = lastSubmitName;
		this.lastSubmitDate = lastSubmitDate;
		this.lastSubmitExitCode = lastSubmitExitCode;
		this.submitCount = submitCount;
	}

	public void writeXml(XmlWriter writer)
	{
		// Ints are written with String.valueOf to match the parseInt calls in the Attributes
		// constructor; for example, exit code -1 round-trips as "-1".
		writer.writeElement("details", new String[]{
			"lastSubmitName", lastSubmitName,
			"lastSubmitDate", Structure.toString(lastSubmitDate),
			"lastSubmitExitCode", String.valueOf(lastSubmitExitCode),
			"submitCount", String.valueOf(submitCount)
		});
	}

	public Date getLastSubmitDate()
	{
		return lastSubmitDate;
	}

	public int getLastSubmitExitCode()
	{
		return lastSubmitExitCode;
	}

	public String getLastSubmitName()
	{
		return lastSubmitName;
	}

	public int getSubmitCount()
	{
		return submitCount;
	}
}
