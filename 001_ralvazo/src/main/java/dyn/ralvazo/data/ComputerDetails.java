/*
 * Extends the host name and IP address pair with a Details record and an array of UserInfo, and
 * converts the whole thing to and from XML. toMarkup writes a computerDetails element holding a
 * details child and a userInfos wrapper with one child per user. Factory reads that same shape
 * back: it creates the object first, then fills details and users as the child elements arrive.
 */
package dyn.ralvazo.data;

import java.util.ArrayList;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class ComputerDetails extends ComputerInfo
{
	/**
	 * Starts as an empty array, but the four-argument constructor replaces it, so it can be null.
	 * For example, it stays null after Factory parses input that has no userInfos element.
	 */
	UserInfo[] users = new UserInfo[0];
	Details details;
	
	public ComputerDetails()
	{}
	
	public ComputerDetails(String hostName, String ipAddress, Details details, UserInfo[] users)
	{
		super(hostName, ipAddress);
		this.details = details;
		this.users = users;
	}

	public Details getDetails()
	{
		return details;
	}

	public UserInfo[] getUsers()
	{
		return users;
	}

	@Override
	public String toMarkup()
	{
		XmlBuffer writer = new XmlBuffer();
		writer.writeStartElement("computerDetails", new String[]{ "hostName", getHostName(), "ipAddress", getIpAddress() });
		details.writeXml(writer);
		writer.writeStartElement("userInfos", new String[0]);
		for (UserInfo u : users)
			u.writeXml(writer);
		writer.writeEndElement("userInfos");
		writer.writeEndElement("computerDetails");
		
		return writer.toString();
	}

	public static class Factory implements StructureFactory
	{
		public IElementHandler buildStructure(Attributes attributes,Object[] dest)
		{
			// Details and users start null and are filled by the handler below; dest[0] receives
			// the object before any child element is read.
			final ComputerDetails cdetails = new ComputerDetails(attributes.getValue("hostName"), attributes.getValue("ipAddress"), null, null);
			dest[0] = cdetails;
			return new ElementHandlerAdapter()
			{
				@Override
				public IElementHandler startChildElement(String tagName,Attributes attributes)
				{
					if ("details".equals(tagName))
					{
						cdetails.details = new Details(attributes);
						return NOP;
					}
					else if ("userInfos".equals(tagName))
					{
						final ArrayList<UserInfo> infos = new ArrayList<UserInfo>();
						return new ElementHandlerAdapter()
						{
							@Override
							public IElementHandler startChildElement(String tagName,Attributes attributes)
							{
								if ("userInfo".equals(tagName))
								{
									infos.add(new UserInfo(attributes.getValue("email"), new FullName(attributes)));
									return NOP;
								}
								throw unexpectedTag(tagName);
							}
							@Override
							public void endElement(String tagName)
							{
								// The collected list becomes the users array only when this
								// element ends, so an empty userInfos element gives a zero-length
								// array.
								cdetails.users = infos.toArray(new UserInfo[infos.size()]);
							}
						};
					}
					throw unexpectedTag(tagName);
				}
			};
		}
	}
}
