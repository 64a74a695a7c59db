/*
 * Holds a person's registration data and moves it through two formats. One is a single
 * registrationInfo element with every field as an attribute, built by toMarkup and read back by
 * the Attributes constructor and Factory. The other is a certificate file at a fixed path under
 * the user's home, written by writeCertificate and read by loadCertificate. The two formats encode
 * the newsletter flag differently, "true"/"false" as attributes and "yes"/"no" in the certificate,
 * and the certificate leaves out registeredFrom.
 */
package dyn.ralvazo.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class RegistrationInfo extends Structure
{
	protected String firstName;
	protected String lastName;
	protected String email;
	protected String title;
	protected String state;
	protected String city;
	protected String postalAddress;
	protected String zipCode;
	protected String country;
	protected String phone;
	protected String fax;
	protected boolean newsletter;
	protected String password;
	protected String registeredFrom;

	/**
	 * Leaves every field null and newsletter false. It is used only by loadCertificate, which
	 * assigns the fields one by one from the file.
	 */
	private RegistrationInfo()
	{}
	
	public RegistrationInfo(Attributes attributes)
	{
		firstName = attributes.getValue("firstName");
		lastName = attributes.getValue("lastName");
		email = attributes.getValue("email");
		title = attributes.getValue("title");
		state = attributes.getValue("state");
		city = attributes.getValue("city");
		postalAddress = attributes.getValue("postalAddress");
		zipCode = attributes.getValue("zipCode");
		country = attributes.getValue("country");
		phone = attributes.getValue("phone");
		fax = attributes.getValue("fax");
		// Any value other than exactly "true", including a missing attribute or "TRUE", gives
		// false.
		newsletter = "true".equals(attributes.getValue("newsletter"));
		password = attributes.getValue("password");
		registeredFrom = attributes.getValue("registeredFrom");
	}

	public RegistrationInfo(String firstName,String lastName,String email,String title,String state,String city,String postalAddress,String zipCode,String country,String phone,String fax,boolean newsletter,String password, String registeredFrom)
	{
		super();
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.title = title;
		this.state = state;
		this.city = city;
		this.postalAddress = postalAddress;
		this.zipCode = zipCode;
		this.country = country;
		this.phone = phone;
		this.fax = fax;
		this.newsletter = newsletter;
		this.password = password;
		this.registeredFrom = registeredFrom;
	}

	public String toMarkup()
	{
		return new XmlBuffer().writeElement("registrationInfo", new String[]{
			"firstName", firstName,
			"lastName", lastName,
			"email", email,
			"title", title,
			"state", state,
			"city", city,
			"postalAddress", postalAddress,
			"zipCode", zipCode,
			"country", country,
			"phone", phone,
			"fax", fax,
			"newsletter", String.valueOf(newsletter),
			"password", password,
			"registeredFrom", registeredFrom
		}).toString();
	}
	
	public void writeCertificate() throws IOException
	{
		// This is the same path loadCertificate reads, so both methods must keep going through
		// getCertificateFile.
		File file = getCertificateFile();
		IOUtils.mkdirs(file);
		XmlWriter writer = null;
		try
		{
			// Encodes the file as UTF-8. If any constructor in this chain throws, writer stays
			// null and the finally block has nothing to close.
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StringUtils.UTF8)));
			writer.writeStartElement("certificate", new String[0]);
			// Each field becomes its own child element of certificate, which loadCertificate reads
			// back by the element's text rather than by attributes.
			writer.writeElement("firstName", new String[] { firstName });
			writer.writeElement("lastName", new String[] { lastName });
			writer.writeElement("email", new String[] { email });
			writer.writeElement("title", new String[] { title });
			writer.writeElement("state", new String[] { state });
			writer.writeElement("city", new String[] { city });
			writer.writeElement("postalAddress", new String[] { postalAddress });
			writer.writeElement("zipCode", new String[] { zipCode });
			writer.writeElement("country", new String[] { country });
			writer.writeElement("phone", new String[] { phone });
			writer.writeElement("fax", new String[] { fax });
			// Stored as "yes" or "no", the encoding that loadCertificate compares against.
			writer.writeElement("newsletter", new String[] { newsletter ? "yes" : "no" });
			writer.writeElement("password", new String[] { password });
			// registeredFrom is not written, so a reloaded certificate has it null.
			writer.writeEndElement("certificate");
		}
		finally
		{
			// The writer is closed whether or not a write throws.
			if (writer != null)
				writer.close();
		}
	}
	
	public static File getCertificateFile()
	{
		// Resolved against IOUtils.getUserHome() with a fixed relative path, so every call returns
		// the same file for a given home directory.
		return new File(IOUtils.getUserHome(), "Local Settings/Application Data/dynast-cert.xml");
	}
	
	public static RegistrationInfo loadCertificate()
	{
		final RegistrationInfo certificate = new RegistrationInfo();
		// A missing file, or a directory at that path, returns null without any parsing.
		if (!getCertificateFile().isFile())
			return null;
		try
		{
			RecursiveDescentSaxHandler.parse(getCertificateFile(), new ElementHandlerAdapter()
			{
				public IElementHandler startChildElement(String tagName,Attributes attributes)
				{
					// The root element must be certificate; any other root tag throws the result
					// of unexpectedTag.
					if ("certificate".equals(tagName))
					{
						return new ElementHandlerAdapter()
						{
							@SuppressWarnings("synthetic-access")
							public IElementHandler startChildElement(final String tagName, Attributes attributes)
							{
								// A new handler is made for each child and captures that child's
								// tag name, so the child's text goes to the matching field.
								return new ElementHandlerAdapter()
								{
									public void characters(String characters)
									{
										// Matches the tag captured by the enclosing handler.
										// newsletter is true only for the exact text "yes", and
										// any tag not listed, including registeredFrom, throws.
										if (tagName.equals("firstName"))
											certificate.firstName = characters;
										else if (tagName.equals("lastName"))
											certificate.lastName = characters;
										else if (tagName.equals("email"))
											certificate.email = characters;
										else if (tagName.equals("title"))
											certificate.title = characters;
										else if (tagName.equals("state"))
											certificate.state = characters;
										else if (tagName.equals("city"))
											certificate.city = characters;
										else if (tagName.equals("postalAddress"))
											certificate.postalAddress = characters;
										else if (tagName.equals("zipCode"))
											certificate.zipCode = characters;
										else if (tagName.equals("country"))
											certificate.country = characters;
										else if (tagName.equals("phone"))
											certificate.phone = characters;
										else if (tagName.equals("fax"))
											certificate.fax = characters;
										else if (tagName.equals("newsletter"))
											certificate.newsletter = "yes".equals(characters);
										else if (tagName.equals("password"))
											certificate.password = characters;
										else
											throw unexpectedTag(tagName);
									}
								};
							}
						};
					}
					throw unexpectedTag(tagName);
				}
			});
		}
		catch (IOException e)
		{
			// Read failures are printed and reported as null, the same result as a missing file,
			// so callers cannot tell the two cases apart.
			e.printStackTrace();
			return null;
		}
		// Fields whose elements were absent from the file stay null, and newsletter stays false.
		return certificate;
	}

	public String getCity()
	{
		return city;
	}

	public String getCountry()
	{
		return country;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFax()
	{
		return fax;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public boolean isNewsletter()
	{
		return newsletter;
	}

	public String getPassword()
	{
		return password;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getPostalAddress()
	{
		return postalAddress;
	}

	public String getRegisteredFrom()
	{
		return registeredFrom;
	}

	public String getState()
	{
		return state;
	}

	public String getTitle()
	{
		return title;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public static class Factory implements StructureFactory
	{
		public IElementHandler buildStructure(Attributes attributes, Object[] dest)
		{
			// Reads the attribute form written by toMarkup; the object is complete from the
			// attributes, so NOP is returned.
			dest[0] = new RegistrationInfo(attributes);
			return ElementHandlerAdapter.NOP;
		}
	}
}
