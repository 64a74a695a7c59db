/*
 * Holds a host name and an IP address and moves them between objects and a single computerInfo XML
 * element that carries both as attributes.
 */
package dyn.ralvazo.data;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class ComputerInfo extends Structure
{
	private String hostName;
	private String ipAddress;
	
	public ComputerInfo()
	{}
	
	public ComputerInfo(String name, String address)
	{
		super();
		hostName = name;
		ipAddress = address;
	}
	
	/**
	 * A missing attribute leaves its field null, since SAX getValue returns null for absent names.
	 */
	public ComputerInfo(Attributes attributes)
	{
		hostName = attributes.getValue("hostName");
		ipAddress = attributes.getValue("ipAddress");
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	/**
	 * Returns only the host name, so two computers with the same name print alike.
	 */
	public String toString()
	{
		return hostName;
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
			dest[0] = new ComputerInfo(attributes);
			// The object is complete from the element's attributes alone, so NOP is returned as
			// the handler.
			return ElementHandlerAdapter.NOP;
		}
	}

	public void writeXml(XmlWriter writer)
	{
		writer.writeElement("computerInfo", new String[] { "hostName", hostName, "ipAddress", ipAddress }).toString();
	}
}
