/*
 * Records one session: its id, exit code, start and end times, input name, the files involved, and
 * the user, computer and month it belongs to. writeXml emits a sessionInfo element with the scalar
 * values as attributes and file, userInfo, computerInfo and month children. Factory reverses this,
 * creating the object from the attributes first and filling the child references as their elements
 * arrive.
 */
package dyn.ralvazo.data;

import java.util.ArrayList;
import java.util.Date;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class SessionInfo extends Structure
{
	private String sessionId;
	Month month;
	private int exitcode;
	private Date start; 
	private Date end; 
	private String inputName;
	UserInfo user;
	ComputerInfo computer;
	String[] fileNames;

	public void writeXml(XmlWriter writer)
	{
		// Requires fileNames, user, computer and month to be non-null, or a NullPointerException
		// is thrown part-way through the output. Files are written first, then user, computer and
		// month.
		writer.writeStartElement("sessionInfo", new String[]{
				"sessionId", sessionId,
				"exitcode", String.valueOf(exitcode),
				"start", toString(start),
				"end", toString(end),
				"inputName", inputName 
		});
		for (String n : fileNames)
			writer.writeElement("file", new String[] { "name", n });
		user.writeXml(writer);
		computer.writeXml(writer);
		month.writeXml(writer);
		writer.writeEndElement("sessionInfo");
	}
	
	public SessionInfo(String sessionId, Month month, int exitcode, Date start, Date end, String inputName, UserInfo user, ComputerInfo computer, String[] fileNames)
	{
		super();
		this.sessionId = sessionId;
		this.month = month;
		this.exitcode = exitcode;
		this.start = start;
		this.end = end;
		this.inputName = inputName;
		this.user = user;
		this.computer = computer;
		this.fileNames = fileNames;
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
			// Month, user, computer and file names start null and are set by the handler below. A
			// missing or non-numeric exitcode throws NumberFormatException.
			final SessionInfo info = new SessionInfo(attributes.getValue("sessionId"),
					null,
					Integer.parseInt(attributes.getValue("exitcode")),
					parseDate(attributes.getValue("start")),
					parseDate(attributes.getValue("end")),
					attributes.getValue("inputName"),
					null, null, null);
			dest[0] = info;
			
			// Collects file names in document order across all file children.
			final ArrayList<String> list = new ArrayList<String>();
			return new ElementHandlerAdapter()
			{
				public IElementHandler startChildElement(String tagName, Attributes attributes)
				{
					if ("userInfo".equals(tagName))
						info.user = new UserInfo(attributes);
					else if ("computerInfo".equals(tagName))
						info.computer = new ComputerInfo(attributes);
					else if ("month".equals(tagName))
						info.month = new Month(attributes);
					else if ("file".equals(tagName))
					{
						list.add(attributes.getValue("name"));
					}
					else
						throw unexpectedTag(tagName);
					// Every accepted child is read from its attributes alone, so NOP handles its
					// content.
					return NOP;
				}
				@Override
				public void endElement(String tagName)
				{
					// Builds the array when the element ends, so a session with no file children
					// gets a zero-length array rather than null.
					info.fileNames = list.toArray(new String[list.size()]);
				}
			};
		}
	}

	public ComputerInfo getComputer()
	{
		return computer;
	}

	public Date getEnd()
	{
		return end;
	}

	public int getExitcode()
	{
		return exitcode;
	}

	public String[] getFileNames()
	{
		return fileNames;
	}

	public String getInputName()
	{
		return inputName;
	}

	public Month getMonth()
	{
		return month;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public Date getStart()
	{
		return start;
	}

	public UserInfo getUser()
	{
		return user;
	}
	
	public long getDuration()
	{
		// Returns the milliseconds between start and end; for example, start 1000 and end 4500
		// give 3500. Both dates must be non-null.
		return end.getTime() - start.getTime();
	}
}
