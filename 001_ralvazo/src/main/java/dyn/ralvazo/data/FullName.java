/*
 * Stores a first and last name, compares by both parts, and writes them as attributes either on a
 * new element or on the element already open.
 */
package dyn.ralvazo.data;

import java.util.Objects;

import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class FullName
{
	private String firstName;
	private String lastName;
	
	public FullName()
	{}
	
	public FullName(String firstName, String lastName)
	{
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public FullName(Attributes attributes)
	{
		this.firstName = attributes.getValue("firstName");
		this.lastName = attributes.getValue("lastName");
	}
	
	/**
	 * Splits at the last space, so "A B C" gives first "A B" and last "C". With no space, the
	 * whole text becomes the last name and the first name is empty. A null argument throws
	 * NullPointerException.
	 */
	public static FullName fromSingleString(String fullName)
	{
		int spaceIndex = fullName.lastIndexOf(' ');
		if (spaceIndex == -1)
			return new FullName("", fullName);
		else
			return new FullName(fullName.substring(0, spaceIndex), fullName.substring(spaceIndex + 1));
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FullName))
			return false;
		
		FullName fobj = (FullName)obj;
		if (Objects.equals(firstName, fobj.firstName) && Objects.equals(lastName, fobj.lastName))
			return true;
		return false;
	}

	public int hashCode()
	{
		return Objects.hash(firstName, lastName);
	}

	public String toString()
	{
		// Only when both parts are null does this give "no name"; a single null part prints as the
		// text null.
		if (firstName == null && lastName == null)
			return "no name";
		return firstName + " " + lastName;
	}
	
	public void writeXml(XmlWriter writer, String tagName)
	{
		// With a null tag name no element is opened, so the attributes go on whatever element the
		// writer currently has open.
		if (tagName != null)
			writer.writeStartElement(tagName, new String[0]);
		writer.writeAttrs(new String[] { "firstName", firstName, "lastName", lastName });
		if (tagName != null)
			writer.writeEndElement(tagName);
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
}
